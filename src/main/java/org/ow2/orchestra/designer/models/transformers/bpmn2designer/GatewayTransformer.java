/*
 * Turns a parsed exclusive or parallel gateway into a GatewayModel with the same id and name. The
 * model is added to the process model and to the models map, keyed by the source gateway.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;

/**
 * Converts exclusive and parallel gateways; other gateways give no model.
 */
public final class GatewayTransformer {

    private GatewayTransformer() {
    }

    public static void bpmnToModel(TGateway tGateway, Bpmn2DesignerContext context) {
        // Any other gateway type returns at the else branch, and this model is discarded unused.
        GatewayModel gatewayModel = new GatewayModel();
        if (tGateway instanceof TExclusiveGateway) {
            gatewayModel.setKind(GatewayModel.Kind.EXCLUSIVE);
        } else if (tGateway instanceof TParallelGateway) {
            gatewayModel.setKind(GatewayModel.Kind.PARALLEL);
        } else {
            return;
        }
        gatewayModel.setId(tGateway.getId());
        gatewayModel.setName(tGateway.getName());

        context.getProcessModel().getElements().add(gatewayModel);
        context.getModelsMap().put(tGateway, gatewayModel);
    }
}
