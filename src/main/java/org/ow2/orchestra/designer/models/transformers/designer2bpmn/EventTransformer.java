/*
 * Turns an EventModel into a JAXB start or end event and appends it to the context's process. It
 * copies the id and name and adds a message event definition when some interface operation lists
 * the event as a receive element. It then records the mapping and adds the diagram shape. The
 * context's process, definitions and plane must already be set.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TMessageEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;

/**
 * Converts an event into a start or an end event of the process.
 */
public final class EventTransformer {

    private EventTransformer() {
    }

    /**
     * An event that receives an operation gets a message event definition referring to the
     * operation and to its in message.
     */
    public static void modelToBpmn(EventModel eventModel, Designer2BpmnContext context) throws TransformationException {
        TEvent event;
        List<JAXBElement<? extends TEventDefinition>> eventDefinitions;
        // The wrapped element is added to the process before its id is set, which works because it
        // holds the same object that is filled in below. The definitions list is taken from the
        // concrete type.
        if (eventModel.getKind() == EventModel.Kind.START) {
            TStartEvent startEvent = new TStartEvent();
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createStartEvent(startEvent));
            eventDefinitions = startEvent.getEventDefinitions();
            event = startEvent;
        } else if (eventModel.getKind() == EventModel.Kind.END) {
            TEndEvent endEvent = new TEndEvent();
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createEndEvent(endEvent));
            eventDefinitions = endEvent.getEventDefinitions();
            event = endEvent;
        } else {
            // A kind other than START or END, null included, aborts the whole conversion before
            // anything is added to the process.
            throw new TransformationException("BPMN conversion error: event " + eventModel.getId() + " has no kind.");
        }
        event.setId(eventModel.getId());
        event.setName(eventModel.getName());

        OperationModel operationModel = context.getReceivedOperation(eventModel);
        if (operationModel != null) {
            // Both references use the definitions' target namespace. An operation with id "op1"
            // gives operationRef {ns}op1 and messageRef {ns}inMsgop1. The message ref only
            // resolves if a message with that name exists in the definitions.
            String targetNamespace = context.getDefinitions().getTargetNamespace();
            TMessageEventDefinition messageEventDefinition = new TMessageEventDefinition();
            messageEventDefinition.setOperationRef(new QName(targetNamespace, operationModel.getId()));
            messageEventDefinition.setMessageRef(new QName(targetNamespace, "inMsg" + operationModel.getId()));
            eventDefinitions.add(context.getBpmnObjectFactory().createMessageEventDefinition(messageEventDefinition));
        }

        // The mapping must be present before sequence flows touching this event are converted,
        // since they read their ends from this map.
        context.getModelsMap().put(eventModel, event);
        ShapeTransformer.modelToBpmn(eventModel, event.getId(), context);
    }
}
