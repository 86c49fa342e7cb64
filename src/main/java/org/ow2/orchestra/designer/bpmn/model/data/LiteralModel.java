/*
 * The value is kept as text whatever the XSD type, so an integer literal 5 is held as "5" beside
 * its type. Being positioned, a literal can be the source of a flow in a mapping graph.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;

/**
 * A constant node of a data mapping, with its XSD type.
 */
public class LiteralModel extends AbstractElementWithPosition {

    private String value;

    private XSDTypeModel type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public XSDTypeModel getType() {
        return type;
    }

    public void setType(XSDTypeModel type) {
        this.type = type;
    }
}
