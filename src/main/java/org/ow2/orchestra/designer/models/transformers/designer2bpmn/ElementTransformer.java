/*
 * Transforms single designer elements into BPMN and records them in the Designer2BpmnContext.
 * modelToBpmn dispatches flow elements by type to the matching transformer, skipping elements
 * already in the models map. It then copies the element's sequence flow links as incoming and
 * outgoing QNames onto its TFlowNode. modelToBpmnDataObject adds data objects to the process and
 * modelToBpmnItemDefinition adds item definitions to the Definitions, each at most once per model
 * because of the models map and data type map checks.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.List;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TBaseElement;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;

public final class ElementTransformer {

    private ElementTransformer() {
    }

    /**
     * Pools are accepted but produce nothing here; any other unknown element class throws. Flows
     * are linked only after the element's own transformer ran, because the link step reads that
     * result from the models map.
     */
    public static void modelToBpmn(AbstractElement element, Designer2BpmnContext context) throws TransformationException {
        if (!context.getModelsMap().containsKey(element)) {
            if (element instanceof GatewayModel) {
                GatewayModel gatewayModel = (GatewayModel) element;
                GatewayTransformer.modelToBpmn(gatewayModel, context);
            } else if (element instanceof SequenceFlowModel) {
                SequenceFlowModel seqFlowModel = (SequenceFlowModel) element;
                SequenceFlowTransformer.modelToBpmn(seqFlowModel, context);
            } else if (element instanceof EventModel) {
                EventModel eventModel = (EventModel) element;
                EventTransformer.modelToBpmn(eventModel, context);
            } else if (element instanceof TaskModel) {
                TaskModel taskModel = (TaskModel) element;
                TaskTransformer.modelToBpmn(taskModel, context);
            } else if (element instanceof PoolModel) {
                // pools are transformed by PoolTransformer
            } else {
                throw new TransformationException("BPMN conversion error: unsupported model element "
                        + element.getClass().getSimpleName());
            }

            if(element instanceof AbstractBPMNElementWithPosition) {
                modelToBpmnIncomingOutgoingSequenceFlows((AbstractBPMNElementWithPosition) element, context);
            }
        }
    }

    /**
     * Does nothing unless the models map holds a TFlowNode for the element. Each flow becomes a
     * QName of the target namespace and the flow id, added only if absent, so repeated calls leave
     * no duplicates. A null flow list is skipped; a flow of any other class throws.
     */
    public static void modelToBpmnIncomingOutgoingSequenceFlows(AbstractBPMNElementWithPosition modelElement, Designer2BpmnContext context) throws TransformationException {
        TBaseElement contextElement = context.getModelsMap().get(modelElement);

        if (contextElement instanceof TFlowNode) {
            TFlowNode bpmnElement = (TFlowNode) contextElement;

            List<FlowModel> incomingFlows = modelElement.getIncomingFlows();
            if (incomingFlows != null) {
                for (FlowModel incomingFlow : incomingFlows) {
                    if(incomingFlow instanceof SequenceFlowModel) {
                        SequenceFlowModel incomingSequenceFlow = (SequenceFlowModel) incomingFlow;

                        QName incomingSequenceFlowQName = new QName(context.getDefinitions().getTargetNamespace(), incomingSequenceFlow.getId());
                        if(!bpmnElement.getIncomings().contains(incomingSequenceFlowQName)) {
                            bpmnElement.getIncomings().add(incomingSequenceFlowQName);
                        }
                    } else {
                        throw new TransformationException("Invalid model: SequenceFlowModel expected while " + incomingFlow.getClass().getName() + " found.");
                    }
                }
            }

            List<FlowModel> outgoingSequenceFlows = modelElement.getOutgoingFlows();
            if (outgoingSequenceFlows != null) {
                for (FlowModel outgoingFlow : outgoingSequenceFlows) {
                    if(outgoingFlow instanceof SequenceFlowModel) {
                        SequenceFlowModel outgoingSequenceFlow = (SequenceFlowModel) outgoingFlow;

                        QName outgoingSequenceFlowQName = new QName(context.getDefinitions().getTargetNamespace(), outgoingSequenceFlow.getId());
                        if(!bpmnElement.getOutgoings().contains(outgoingSequenceFlowQName)) {
                            bpmnElement.getOutgoings().add(outgoingSequenceFlowQName);
                        }
                    } else {
                        throw new TransformationException("Invalid model: SequenceFlowModel expected while " + outgoingFlow.getClass().getName() + " found.");
                    }
                }
            }
        }
    }

    /**
     * Returns at once for a model already mapped, and a missing type throws before anything is
     * added. The itemSubjectRef uses the type's id, which is also the id modelToBpmnItemDefinition
     * gives the item definition, so the reference resolves in the target namespace.
     */
    public static void modelToBpmnDataObject(Designer2BpmnContext context, DataObjectModel variable) throws TransformationException {
        if (context.getModelsMap().containsKey(variable)) {
            return;
        }

        TDataObject dataObject = new TDataObject();
        dataObject.setName(variable.getName());
        dataObject.setId(variable.getId());

        if (variable.getType() == null) {
            throw new TransformationException("No data type referenced for data object " + variable.getName());
        }

        modelToBpmnItemDefinition(variable.getType(), context);
        dataObject.setItemSubjectRef(new QName(context.getDefinitions().getTargetNamespace(), variable.getType().getId()));
        context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createDataObject(dataObject));

        // Registering the data object here is what makes later calls, from the process-level loop
        // or from data mappings, return early.
        context.getModelsMap().put(variable, dataObject);
    }

    /**
     * Keyed by the DataTypeModel in the data type map, so each type yields one item definition,
     * with the type's id and its QName as structureRef. Callers read the created definition back
     * from that map.
     */
    public static void modelToBpmnItemDefinition(DataTypeModel dataTypeModel, Designer2BpmnContext context) {
        if (context.getDataTypeMap().containsKey(dataTypeModel)) {
            return;
        }

        TItemDefinition itemDefinition = new TItemDefinition();
        itemDefinition.setId(dataTypeModel.getId());
        itemDefinition.setStructureRef(dataTypeModel.getQName());

        context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createItemDefinition(itemDefinition));

        context.getDataTypeMap().put(dataTypeModel, itemDefinition);
    }

}
