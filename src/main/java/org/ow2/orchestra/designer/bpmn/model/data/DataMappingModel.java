package org.ow2.orchestra.designer.bpmn.model.data;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;

/**
 * The graph that computes an element's data inputs: expression nodes joined by flows.
 */
public class DataMappingModel {

    private final List<AbstractElement> elements = new ArrayList<AbstractElement>();

    public List<AbstractElement> getElements() {
        return elements;
    }
}
