package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.jaxb.bpmn.Participant;

/**
 * Converts a partner pool into a participant of the collaboration, without process.
 */
public final class PoolTransformer {

    private PoolTransformer() {
    }

    /**
     * Expects the collaboration to exist already; the pool's interfaces become the participant's
     * interface refs.
     */
    public static void modelToBpmn(PoolModel poolModel, Designer2BpmnContext context) {
        Participant participant = new Participant();
        participant.setId(poolModel.getId());
        participant.setName(poolModel.getName());
        context.getCollaboration().getParticipants().add(participant);

        Designer2BpmnTransformer.generateInterfaces(context, participant, poolModel.getInterfaces().values());
        ShapeTransformer.modelToBpmn(poolModel, participant.getId(), context);

        context.getModelsMap().put(poolModel, participant);
    }
}
