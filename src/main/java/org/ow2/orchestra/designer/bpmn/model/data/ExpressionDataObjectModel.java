package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

/**
 * Source node of a data mapping: a data object, or a child node of it given as "{namespace}local".
 */
public class ExpressionDataObjectModel extends AbstractElementWithPosition {

    private DataObjectModel dataObjectModel;

    private String childNodeSelector;

    public DataObjectModel getDataObjectModel() {
        return dataObjectModel;
    }

    public void setDataObjectModel(DataObjectModel dataObjectModel) {
        this.dataObjectModel = dataObjectModel;
    }

    public String getChildNodeSelector() {
        return childNodeSelector;
    }

    public void setChildNodeSelector(String childNodeSelector) {
        this.childNodeSelector = childNodeSelector;
    }
}
