/*
 * A process variable with a DataTypeModel and a back reference to its ProcessModel. The process
 * keys its data objects by name, so renaming an object already in that map leaves it under its old
 * key.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;

/**
 * A typed variable of a process.
 */
public class DataObjectModel extends AbstractElement {

    private DataTypeModel type;

    private ProcessModel processModel;

    public DataTypeModel getType() {
        return type;
    }

    public void setType(DataTypeModel type) {
        this.type = type;
    }

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public void setProcessModel(ProcessModel processModel) {
        this.processModel = processModel;
    }
}
