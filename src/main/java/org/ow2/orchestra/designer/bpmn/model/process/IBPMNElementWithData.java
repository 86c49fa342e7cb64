package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;

/**
 * An element with data inputs and the data mapping that fills them.
 */
public interface IBPMNElementWithData {

    List<DataInputModel> getDataInputs();

    DataMappingModel getDataMappingModel();

    void setDataMappingModel(DataMappingModel dataMappingModel);
}
