package org.ow2.orchestra.designer.bpmn.model.data.type;

/**
 * A part of a WSDL message, typed either by an XSD type or by an XSD element.
 */
public class WSDLMessagePartModel {

    private String partName;

    private XSDTypeModel xsdType;

    private XSDElementModel xsdElement;

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public XSDTypeModel getXsdType() {
        return xsdType;
    }

    public void setXsdType(XSDTypeModel xsdType) {
        this.xsdType = xsdType;
    }

    public XSDElementModel getXsdElement() {
        return xsdElement;
    }

    public void setXsdElement(XSDElementModel xsdElement) {
        this.xsdElement = xsdElement;
    }
}
