/*
 * Adds to DataTypeModel a live list of message parts, kept in the order they are added.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A WSDL message and its parts.
 */
public class WSDLMessageModel extends DataTypeModel {

    private final List<WSDLMessagePartModel> parts = new ArrayList<WSDLMessagePartModel>();

    public List<WSDLMessagePartModel> getParts() {
        return parts;
    }
}
