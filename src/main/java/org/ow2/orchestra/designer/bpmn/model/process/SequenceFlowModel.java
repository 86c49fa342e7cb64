/*
 * Repeats the data-input state of AbstractBPMNElementWithData because it extends FlowModel, not a
 * flow node class. Its inputs and mapping hold the condition; the two flags are plain booleans
 * that nothing here sets from the condition.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;

/**
 * A sequence flow between two flow nodes. A conditioned flow computes its "condition" data input
 * with its data mapping.
 */
public class SequenceFlowModel extends FlowModel implements IBPMNElementWithData {

    private final List<DataInputModel> dataInputs = new ArrayList<DataInputModel>();

    private DataMappingModel dataMappingModel;

    /**
     * Marks the flow taken when no other outgoing condition holds, per BPMN; RoundTrip prints it
     * as "(default)".
     */
    private boolean isDefault;

    /**
     * Set apart from dataInputs and dataMappingModel; a true value does not create the condition
     * input or mapping.
     */
    private boolean hasCondition;

    public List<DataInputModel> getDataInputs() {
        return dataInputs;
    }

    public DataMappingModel getDataMappingModel() {
        return dataMappingModel;
    }

    public void setDataMappingModel(DataMappingModel dataMappingModel) {
        this.dataMappingModel = dataMappingModel;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean hasCondition() {
        return hasCondition;
    }

    public void setHasCondition(boolean hasCondition) {
        this.hasCondition = hasCondition;
    }
}
