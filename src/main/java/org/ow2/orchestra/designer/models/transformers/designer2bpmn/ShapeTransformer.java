package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.dc.Bounds;

/**
 * Adds the diagram shape of a positioned element to the context's plane.
 */
public final class ShapeTransformer {

    private static final ObjectFactory BPMNDI_OBJECT_FACTORY = new ObjectFactory();

    private ShapeTransformer() {
    }

    /**
     * The shape's id is "shape" plus the BPMN element id, for example "shapetask1", and its bounds
     * are the element's position and size.
     */
    public static void modelToBpmn(AbstractElementWithPosition element, String bpmnElementId,
            Designer2BpmnContext context) {
        BPMNShape shape = new BPMNShape();
        shape.setId("shape" + bpmnElementId);
        shape.setBpmnElement(new QName(context.getDefinitions().getTargetNamespace(), bpmnElementId));

        Bounds bounds = new Bounds();
        bounds.setX(element.getX());
        bounds.setY(element.getY());
        bounds.setWidth(element.getWidth());
        bounds.setHeight(element.getHeight());
        shape.setBounds(bounds);

        context.getBpmnPlane().getDiagramElements().add(BPMNDI_OBJECT_FACTORY.createBPMNShape(shape));
    }
}
