package org.ow2.orchestra.designer.bpmn.model.operations;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;

/**
 * A service interface (a WSDL port type) and its operations, keyed by operation name.
 */
public class InterfaceModel extends AbstractElement {

    /** The port type in the "{namespace}local" form, or null. */
    private String portTypeQName;

    private final Map<String, OperationModel> operations = new LinkedHashMap<String, OperationModel>();

    public String getPortTypeQName() {
        return portTypeQName;
    }

    public void setPortTypeQName(String portTypeQName) {
        this.portTypeQName = portTypeQName;
    }

    public Map<String, OperationModel> getOperations() {
        return operations;
    }
}
