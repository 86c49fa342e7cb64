package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;

/**
 * A process: its elements, its data objects keyed by name, and the interfaces it offers keyed by
 * name, all in the WSDL namespace. Its position is that of its pool.
 */
public class ProcessModel extends AbstractElementWithPosition {

    private String wsdlNamespace;

    private final List<AbstractElement> elements = new ArrayList<AbstractElement>();

    private final Map<String, DataObjectModel> dataObjects = new LinkedHashMap<String, DataObjectModel>();

    private final Map<String, InterfaceModel> interfaces = new LinkedHashMap<String, InterfaceModel>();

    public String getWsdlNamespace() {
        return wsdlNamespace;
    }

    public void setWsdlNamespace(String wsdlNamespace) {
        this.wsdlNamespace = wsdlNamespace;
    }

    public List<AbstractElement> getElements() {
        return elements;
    }

    public Map<String, DataObjectModel> getDataObjects() {
        return dataObjects;
    }

    public Map<String, InterfaceModel> getInterfaces() {
        return interfaces;
    }
}
