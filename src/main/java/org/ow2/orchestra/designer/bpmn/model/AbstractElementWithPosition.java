/*
 * Bounds are plain ints that stay 0 until set, and each element owns two flow lists.
 */
package org.ow2.orchestra.designer.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An element drawn on a diagram, with its bounds and the flows that enter and leave it.
 */
public abstract class AbstractElementWithPosition extends AbstractElement {

    /**
     * The BPMN reader fills the four bounds from a diagram shape, casting each double to int,
     * which drops the fraction.
     */
    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Both lists are created once and returned live, so callers add and remove flows on them
     * directly; nothing in this class keeps them in step with a flow's source and target.
     */
    private final List<FlowModel> incomingFlows = new ArrayList<FlowModel>();

    private final List<FlowModel> outgoingFlows = new ArrayList<FlowModel>();

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<FlowModel> getIncomingFlows() {
        return incomingFlows;
    }

    public List<FlowModel> getOutgoingFlows() {
        return outgoingFlows;
    }
}
