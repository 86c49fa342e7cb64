package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.util.ArrayList;
import java.util.List;

/**
 * An XSD complex type whose content is a sequence of elements.
 */
public class XSDSequenceType extends XSDTypeModel {

    private final List<XSDElementModel> elements = new ArrayList<XSDElementModel>();

    public List<XSDElementModel> getElements() {
        return elements;
    }
}
