package org.ow2.orchestra.designer.bpmn.model.data.type;

/**
 * An XSD type.
 */
public abstract class XSDTypeModel extends DataTypeModel {
}
