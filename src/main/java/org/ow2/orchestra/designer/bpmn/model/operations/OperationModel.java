/*
 * The BPMN reader sets the output message to null for an operation with no output message ref, and
 * printers leave the output out when it is null. The input message is taken as present: RoundTrip
 * reads its QName without a null check.
 */
package org.ow2.orchestra.designer.bpmn.model.operations;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;

/**
 * An interface operation, its messages, and the process elements that receive it.
 */
public class OperationModel extends AbstractElement {

    private WSDLMessageModel inMessageType;

    private WSDLMessageModel outMessageType;

    /**
     * A live list that stays empty until callers add the receiving elements; this class does not
     * fill it.
     */
    private final List<AbstractBPMNElementWithPosition> receiveElements = new ArrayList<AbstractBPMNElementWithPosition>();

    public WSDLMessageModel getInMessageType() {
        return inMessageType;
    }

    public void setInMessageType(WSDLMessageModel inMessageType) {
        this.inMessageType = inMessageType;
    }

    public WSDLMessageModel getOutMessageType() {
        return outMessageType;
    }

    public void setOutMessageType(WSDLMessageModel outMessageType) {
        this.outMessageType = outMessageType;
    }

    public List<AbstractBPMNElementWithPosition> getReceiveElements() {
        return receiveElements;
    }
}
