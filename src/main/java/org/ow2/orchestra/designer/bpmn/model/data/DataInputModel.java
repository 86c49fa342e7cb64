/*
 * A named, typed input that points back to its owner through IBPMNElementWithData, so a task or a
 * sequence flow can own it. The back reference is set apart from the owner's getDataInputs list,
 * so both must be set for the link to hold either way.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.IBPMNElementWithData;

/**
 * A typed input of a task or of a sequence flow's condition.
 */
public class DataInputModel extends AbstractElement {

    private DataTypeModel type;

    private IBPMNElementWithData elementModel;

    public DataTypeModel getType() {
        return type;
    }

    public void setType(DataTypeModel type) {
        this.type = type;
    }

    public IBPMNElementWithData getElementModel() {
        return elementModel;
    }

    public void setElementModel(IBPMNElementWithData elementModel) {
        this.elementModel = elementModel;
    }
}
