package org.ow2.orchestra.designer.bpmn.model;

/**
 * Base of every designer model element: an id and a name.
 */
public abstract class AbstractElement {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
