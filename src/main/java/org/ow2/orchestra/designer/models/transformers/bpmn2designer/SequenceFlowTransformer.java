/*
 * Builds the designer model of a BPMN sequence flow. It checks and converts the flow's source and
 * target, links the model to both, and adds it to the process model. A non-empty condition
 * expression becomes a data mapping that feeds a boolean input named condition. ElementTransformer
 * calls this for each unconverted sequence flow, and this calls ElementTransformer back for the
 * source and target. Registering the flow in the models map before those calls is what ends the
 * recursion.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSimpleType;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.util.Misc;

public final class SequenceFlowTransformer {
    
    private SequenceFlowTransformer() {
    }
    
    public static void bpmnToModel(TSequenceFlow tSequenceFlow, 
            Bpmn2DesignerContext context) throws TransformationException {
        SequenceFlowModel sequenceFlowModel = new SequenceFlowModel();
        sequenceFlowModel.setName(tSequenceFlow.getName());
        sequenceFlowModel.setId(tSequenceFlow.getId());
        // Both references are checked as flow elements before anything is registered, so a bad
        // reference leaves the context unchanged.
        if (!(tSequenceFlow.getSourceRef() instanceof TFlowElement)) {
            throw new TransformationException("BPMN conversion error: sourceRef attribute of sequenceFlow " +
                    tSequenceFlow.getId() + " is not a FlowElement.");
        }
        if (!(tSequenceFlow.getTargetRef() instanceof TFlowElement)) {
            throw new TransformationException("BPMN conversion error: targetRef attribute of sequenceFlow " +
                    tSequenceFlow.getId() + " is not a FlowElement.");
        }
        // The flow is registered before its ends are converted. Converting the source wires that
        // node's outgoing flows, which leads back to this flow. There it is found in the map, and
        // this same model is linked instead of a second one being built in an endless recursion.
        context.getModelsMap().put(tSequenceFlow, sequenceFlowModel);
        TFlowElement sourceElement = 
            (TFlowElement) tSequenceFlow.getSourceRef();
        ElementTransformer.bpmnToModel(sourceElement, context);
        TFlowElement targetElement = 
            (TFlowElement) tSequenceFlow.getTargetRef();
        ElementTransformer.bpmnToModel(targetElement, context);
        // An end whose conversion left no positioned BPMN model in the map is rejected here, for
        // example a node kind that no transformer handles.
        if (!(context.getModelsMap().get(tSequenceFlow.getSourceRef()) instanceof AbstractBPMNElementWithPosition)) {
            throw new TransformationException("BPMN conversion error: sourceRef attribute of sequenceFlow " +
                    tSequenceFlow.getId() + " is not a valid FlowElement.");
        }
        if (!(context.getModelsMap().get(tSequenceFlow.getTargetRef()) instanceof AbstractBPMNElementWithPosition)) {
            throw new TransformationException("BPMN conversion error: targetRef attribute of sequenceFlow " +
                    tSequenceFlow.getId() + " is not a valid FlowElement.");
        }
        sequenceFlowModel.setSourceElement((AbstractBPMNElementWithPosition) 
                context.getModelsMap().get(tSequenceFlow.getSourceRef()));
        sequenceFlowModel.setTargetElement((AbstractBPMNElementWithPosition) 
                context.getModelsMap().get(tSequenceFlow.getTargetRef()));
        // The flow is added to the process elements only after both ends have been validated.
        context.getProcessModel().getElements().add(sequenceFlowModel);
        // A condition expression with empty content counts as no condition.
        if (tSequenceFlow.getConditionExpression() != null &&
                !tSequenceFlow.getConditionExpression().getContent().isEmpty()) {
            // in case of condition expression, create a new dataMappingModel
            // containing a diagram "FormalExpression -> ExpressionDataInputModel"
            sequenceFlowModel.setHasCondition(true);
            DataMappingModel dataMappingModel = new DataMappingModel();
            AbstractElementWithPosition fromExpressionModel =
                DataMapperTransformer.getFromExpressionModel(
                    tSequenceFlow.getConditionExpression(), dataMappingModel, context, 1);
            if (fromExpressionModel == null) {
                throw new TransformationException("Unable to generate expression.");
            }
            // The flow from the expression to the condition input is linked at both ends, and it
            // is added to the mapping along with the input node.
            FlowModel flowModel = new FlowModel();
            flowModel.setSourceElement(fromExpressionModel);
            fromExpressionModel.getOutgoingFlows().add(flowModel);
            ExpressionDataInputModel expressionDataInputModel =
                new ExpressionDataInputModel();
            DataInputModel dataInputModel = new DataInputModel();
            dataInputModel.setName("condition");
            // The condition input is always typed xsd:boolean, with a freshly generated id.
            XSDSimpleType booleanType = new XSDSimpleType();
            booleanType.setId(Misc.getUniqueId("_"));
            booleanType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
            dataInputModel.setType(booleanType);
            sequenceFlowModel.getDataInputs().add(dataInputModel);
            expressionDataInputModel.setDataInputModel(dataInputModel);
            dataMappingModel.getElements().add(expressionDataInputModel);
            flowModel.setTargetElement(expressionDataInputModel);
            expressionDataInputModel.getIncomingFlows().add(flowModel);
            dataMappingModel.getElements().add(flowModel);
            // Layout runs only after every node and flow is in the mapping.
            DataMapperTransformer.generateLayout(dataMappingModel);
            sequenceFlowModel.setDataMappingModel(dataMappingModel);
        }
        // A flow is marked as default when it equals the flow that its source exclusive gateway
        // names as its default.
        if (sourceElement instanceof TExclusiveGateway) {
            TExclusiveGateway sourceExclusiveGateway = (TExclusiveGateway) sourceElement;
            if (tSequenceFlow.equals(sourceExclusiveGateway.getDefault())) {
                sequenceFlowModel.setIsDefault(true);
            }
        }
    }
}
