package org.ow2.orchestra.designer.bpmn.model.data.type;

/**
 * An XSD simple type, built-in or named, known by its QName alone.
 */
public class XSDSimpleType extends XSDTypeModel {
}
