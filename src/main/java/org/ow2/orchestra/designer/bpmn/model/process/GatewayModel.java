package org.ow2.orchestra.designer.bpmn.model.process;

/**
 * An exclusive or parallel gateway.
 */
public class GatewayModel extends AbstractBPMNElementWithPosition {

    /** The kinds of gateway. */
    public enum Kind {
        EXCLUSIVE, PARALLEL
    }

    private Kind kind;

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }
}
