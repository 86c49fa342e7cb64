package org.ow2.orchestra.designer.bpmn.model.process;

/**
 * A start or end event.
 */
public class EventModel extends AbstractBPMNElementWithPosition {

    /** The kinds of event. */
    public enum Kind {
        START, END
    }

    private Kind kind;

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }
}
