package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;

/**
 * A partner pool and the interfaces it offers, keyed by interface name.
 */
public class PoolModel extends AbstractElementWithPosition {

    private final Map<String, InterfaceModel> interfaces = new LinkedHashMap<String, InterfaceModel>();

    public Map<String, InterfaceModel> getInterfaces() {
        return interfaces;
    }
}
