package org.ow2.orchestra.designer.models.exceptions;

/**
 * Thrown when a model cannot be converted between the designer and BPMN 2.0.
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransformationException(String message) {
        super(message);
    }
}
