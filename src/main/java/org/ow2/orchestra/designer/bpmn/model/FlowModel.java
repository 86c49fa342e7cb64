/*
 * Holds only references to its two ends; setting a source or target does not add the flow to that
 * element's incoming or outgoing list, so callers must update both sides to keep them consistent.
 */
package org.ow2.orchestra.designer.bpmn.model;

/**
 * A directed edge between two positioned elements.
 */
public class FlowModel extends AbstractElement {

    private AbstractElementWithPosition sourceElement;

    private AbstractElementWithPosition targetElement;

    public AbstractElementWithPosition getSourceElement() {
        return sourceElement;
    }

    public void setSourceElement(AbstractElementWithPosition sourceElement) {
        this.sourceElement = sourceElement;
    }

    public AbstractElementWithPosition getTargetElement() {
        return targetElement;
    }

    public void setTargetElement(AbstractElementWithPosition targetElement) {
        this.targetElement = targetElement;
    }
}
