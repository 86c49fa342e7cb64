package org.ow2.orchestra.designer.bpmn.model.data.type;

import javax.xml.namespace.QName;

/**
 * A data type known by its QName; its id names the BPMN item definition made for it.
 */
public abstract class DataTypeModel {

    private String id;

    private QName qName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public QName getQName() {
        return qName;
    }

    public void setQName(QName qName) {
        this.qName = qName;
    }
}
