package org.ow2.orchestra.designer.bpmn.model.data.type;

/**
 * An XSD element and its type.
 */
public class XSDElementModel extends DataTypeModel {

    private XSDTypeModel type;

    public XSDTypeModel getType() {
        return type;
    }

    public void setType(XSDTypeModel type) {
        this.type = type;
    }
}
