package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

/**
 * Target node of a data mapping: a data input, or a child node of it given as "{namespace}local".
 */
public class ExpressionDataInputModel extends AbstractElementWithPosition {

    private DataInputModel dataInputModel;

    private String childNodeSelector;

    public DataInputModel getDataInputModel() {
        return dataInputModel;
    }

    public void setDataInputModel(DataInputModel dataInputModel) {
        this.dataInputModel = dataInputModel;
    }

    public String getChildNodeSelector() {
        return childNodeSelector;
    }

    public void setChildNodeSelector(String childNodeSelector) {
        this.childNodeSelector = childNodeSelector;
    }
}
