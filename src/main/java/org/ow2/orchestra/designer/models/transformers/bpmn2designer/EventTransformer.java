/*
 * Turns a parsed BPMN start or end event into an EventModel and adds it to the context's process
 * model. It also records the model in the models map, keyed by the source event. When the event
 * has a message definition that names an operation the context can resolve, the model is added to
 * that operation's receive elements. Events of any other type return before touching the context.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TMessageEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;

/**
 * Converts start and end events; other events give no model.
 */
public final class EventTransformer {

    private EventTransformer() {
    }

    /**
     * A message event definition with an operationRef adds the model to that operation's receive
     * elements.
     */
    public static void bpmnToModel(TEvent tEvent, Bpmn2DesignerContext context) {
        // The model is created before the type check, so for an event that is neither start nor
        // end it is simply dropped at the return.
        EventModel eventModel = new EventModel();
        List<JAXBElement<? extends TEventDefinition>> eventDefinitions;
        if (tEvent instanceof TStartEvent) {
            eventModel.setKind(EventModel.Kind.START);
            eventDefinitions = ((TStartEvent) tEvent).getEventDefinitions();
        } else if (tEvent instanceof TEndEvent) {
            eventModel.setKind(EventModel.Kind.END);
            eventDefinitions = ((TEndEvent) tEvent).getEventDefinitions();
        } else {
            return;
        }
        eventModel.setId(tEvent.getId());
        eventModel.setName(tEvent.getName());

        // Each matching definition adds the same model again, so an event with two resolvable
        // message definitions is listed under both operations, or twice under one.
        for (JAXBElement<? extends TEventDefinition> eventDefinition : eventDefinitions) {
            if (eventDefinition.getValue() instanceof TMessageEventDefinition
                    && ((TMessageEventDefinition) eventDefinition.getValue()).getOperationRef() != null) {
                OperationModel operationModel = context.getOperationModel(((TMessageEventDefinition) eventDefinition.getValue())
                        .getOperationRef());
                // An operationRef the context cannot resolve is skipped without error, and the
                // event is still added to the process below.
                if (operationModel != null) {
                    operationModel.getReceiveElements().add(eventModel);
                }
            }
        }

        context.getProcessModel().getElements().add(eventModel);
        context.getModelsMap().put(tEvent, eventModel);
    }
}
