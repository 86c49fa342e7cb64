package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

/**
 * A binary operation node of a data mapping; its operands are its incoming flows, in order.
 */
public class ExpressionOperationModel extends AbstractElementWithPosition {

    private OperationType type;

    public OperationType getType() {
        return type;
    }

    public void setType(OperationType type) {
        this.type = type;
    }
}
