package org.ow2.orchestra.designer.bpmn.model.process;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

/**
 * A BPMN flow node of the process diagram.
 */
public abstract class AbstractBPMNElementWithPosition extends AbstractElementWithPosition {
}
