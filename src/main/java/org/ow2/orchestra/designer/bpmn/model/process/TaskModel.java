package org.ow2.orchestra.designer.bpmn.model.process;

/**
 * A task; it calls a service when an operation lists it among its receive elements.
 */
public class TaskModel extends AbstractBPMNElementWithData {
}
