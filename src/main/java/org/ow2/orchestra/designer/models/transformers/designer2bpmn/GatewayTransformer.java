/*
 * Turns a GatewayModel into a JAXB exclusive or parallel gateway with the same id and name and
 * appends it to the context's process. It records the model-to-gateway mapping and adds a diagram
 * shape for it.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;

/**
 * Converts a gateway into an exclusive or a parallel gateway of the process.
 */
public final class GatewayTransformer {

    private GatewayTransformer() {
    }

    public static void modelToBpmn(GatewayModel gatewayModel, Designer2BpmnContext context) throws TransformationException {
        TGateway gateway;
        // Each branch appends the wrapped gateway to the process first and fills in the same
        // object afterwards.
        if (gatewayModel.getKind() == GatewayModel.Kind.EXCLUSIVE) {
            TExclusiveGateway exclusiveGateway = new TExclusiveGateway();
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createExclusiveGateway(exclusiveGateway));
            gateway = exclusiveGateway;
        } else if (gatewayModel.getKind() == GatewayModel.Kind.PARALLEL) {
            TParallelGateway parallelGateway = new TParallelGateway();
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createParallelGateway(parallelGateway));
            gateway = parallelGateway;
        } else {
            // A kind other than EXCLUSIVE or PARALLEL, null included, stops the conversion and
            // adds nothing for this gateway.
            throw new TransformationException("BPMN conversion error: gateway " + gatewayModel.getId() + " has no kind.");
        }
        gateway.setId(gatewayModel.getId());
        gateway.setName(gatewayModel.getName());

        // SequenceFlowTransformer uses this entry to set a flow's source or target. For an
        // exclusive gateway it also marks the default flow here.
        context.getModelsMap().put(gatewayModel, gateway);
        ShapeTransformer.modelToBpmn(gatewayModel, gateway.getId(), context);
    }
}
