/*
 * Builds a JAXB sequence flow from a SequenceFlowModel. It registers the flow, converts both ends
 * through ElementTransformer and resolves them from the models map. It then marks the flow as
 * default on an exclusive gateway source and derives the condition expression through
 * DataMapperTransformer. The flow is appended to the process only at the end.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.Collections;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;

/**
 * Converts a sequence flow between two converted flow nodes, with its condition and the default
 * flag of an exclusive gateway.
 */
public final class SequenceFlowTransformer {

    private SequenceFlowTransformer() {
    }

    /**
     * Ends not yet converted are converted first. A condition is the XPath that the flow's data
     * mapping computes for its "condition" data input.
     */
    public static void modelToBpmn(SequenceFlowModel sequenceFlowModel, Designer2BpmnContext context)
            throws TransformationException {
        TSequenceFlow sequenceFlow = new TSequenceFlow();
        sequenceFlow.setId(sequenceFlowModel.getId());
        sequenceFlow.setName(sequenceFlowModel.getName());
        // The flow is registered before its ends are converted.
        context.getModelsMap().put(sequenceFlowModel, sequenceFlow);

        ElementTransformer.modelToBpmn(sequenceFlowModel.getSourceElement(), context);
        ElementTransformer.modelToBpmn(sequenceFlowModel.getTargetElement(), context);
        // Both refs come from the models map. An end that has no entry there leaves that ref null.
        sequenceFlow.setSourceRef(context.getModelsMap().get(sequenceFlowModel.getSourceElement()));
        sequenceFlow.setTargetRef(context.getModelsMap().get(sequenceFlowModel.getTargetElement()));

        // The default flag only takes effect when the source is an exclusive gateway. From any
        // other source it is dropped silently.
        if (sequenceFlowModel.isDefault() && sequenceFlow.getSourceRef() instanceof TExclusiveGateway) {
            ((TExclusiveGateway) sequenceFlow.getSourceRef()).setDefault(sequenceFlow);
        }

        if (sequenceFlowModel.hasCondition()) {
            // The mapping is asked to fill this single input, named "condition". Its result
            // becomes the condition expression.
            DataInput condition = new DataInput();
            condition.setName("condition");
            List<DataInputAssociation> associations = DataMapperTransformer.modelToBPMN(sequenceFlowModel.getDataMappingModel(),
                    Collections.singletonList(condition), context.getProcessModel().getDataObjects(), context);
            // An empty result aborts the conversion. The flow's models-map entry stays, but the
            // flow is never added to the process.
            if (associations.isEmpty()) {
                throw new TransformationException("BPMN conversion error: sequence flow " + sequenceFlow.getId()
                        + " has a condition but no data mapping for it.");
            }
            // Only the first assignment of the first association is used, and any further
            // associations or assignments are ignored.
            sequenceFlow.setConditionExpression(associations.get(0).getAssignments().get(0).getFrom());
        }

        context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createSequenceFlow(sequenceFlow));
    }
}
