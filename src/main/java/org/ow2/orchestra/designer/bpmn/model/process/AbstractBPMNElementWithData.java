/*
 * Supplies the IBPMNElementWithData state to flow nodes such as TaskModel: a live list of data
 * inputs and a mapping graph that can be replaced.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;

/**
 * A flow node with data inputs and a data mapping.
 */
public abstract class AbstractBPMNElementWithData extends AbstractBPMNElementWithPosition implements IBPMNElementWithData {

    private final List<DataInputModel> dataInputs = new ArrayList<DataInputModel>();

    /**
     * Null until set; no mapping graph is created by default.
     */
    private DataMappingModel dataMappingModel;

    public List<DataInputModel> getDataInputs() {
        return dataInputs;
    }

    public DataMappingModel getDataMappingModel() {
        return dataMappingModel;
    }

    public void setDataMappingModel(DataMappingModel dataMappingModel) {
        this.dataMappingModel = dataMappingModel;
    }
}
