/*
 * Runs the whole designer-to-BPMN conversion on the shared order process from ProcessModels and
 * checks the resulting JAXB definitions, then checks the messages raised for invalid process
 * models. The positive test indexes each flow element of the first root element by id. Each later
 * lookup then checks both the element's type and, through assertSame, its links by identity. Each
 * negative test starts from a fresh order process, breaks one thing, and expects a
 * TransformationException with an exact message through assertRejected.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.LiteralModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.ProcessModels;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TMessageEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;

public class Designer2BpmnTransformerTest {

    @Test
    public void convertsTheProcessIntoBpmn() throws Exception {
        Definitions definitions = Designer2BpmnTransformer.modelToBpmn(ProcessModels.orderProcess());
        // The first root element is expected to be the process, and a ClassCastException here
        // means something else was emitted first.
        TProcess process = (TProcess) definitions.getRootElements().get(0).getValue();
        Map<String, TFlowElement> elements = new HashMap<String, TFlowElement>();
        for (JAXBElement<? extends TFlowElement> element : process.getFlowElements()) {
            elements.put(element.getValue().getId(), element.getValue());
        }

        TStartEvent start = (TStartEvent) elements.get("start");
        // The start event receives a message, and the message reference is the operation name with
        // an inMsg prefix, so submitOp gives inMsgsubmitOp.
        TMessageEventDefinition message = (TMessageEventDefinition) start.getEventDefinitions().get(0).getValue();
        assertEquals(new QName(ProcessModels.NS, "submitOp"), message.getOperationRef());
        assertEquals(new QName(ProcessModels.NS, "inMsgsubmitOp"), message.getMessageRef());
        assertEquals(new QName(ProcessModels.NS, "toCheck"), start.getOutgoings().get(0));
        assertTrue(elements.get("rejected") instanceof TEndEvent);

        TServiceTask check = (TServiceTask) elements.get("check");
        assertEquals(new QName(ProcessModels.NS, "payOp"), check.getOperationRef());
        assertEquals("amount", check.getIoSpecification().getDataInputs().get(0).getName());
        DataInputAssociation association = check.getDataInputAssociations().get(0);
        // assertSame checks that the association points at the same TDataObject instance held
        // among the flow elements, not at an equal copy.
        assertSame(elements.get("orderData"), association.getSourceReves().get(0).getValue());
        assertTrue(elements.get("orderData") instanceof TDataObject);
        assertSame(check.getIoSpecification().getDataInputs().get(0), association.getTargetRef());
        TExpression from = association.getAssignments().get(0).getFrom();
        // The source expression reads the total child of the order data object through a generated
        // prefix and adds 5, and prefixOf finds that prefix instead of hard-coding it.
        assertEquals("(getDataObject(\"order\")/" + prefixOf(from) + ":total + 5)", from.getContent().get(0));
        assertEquals("getDataInput(\"amount\")", association.getAssignments().get(0).getTo().getContent().get(0));

        TExclusiveGateway decide = (TExclusiveGateway) elements.get("decide");
        TSequenceFlow toApproved = (TSequenceFlow) elements.get("toApproved");
        assertSame(decide, toApproved.getSourceRef());
        assertSame(elements.get("approved"), toApproved.getTargetRef());
        TExpression condition = toApproved.getConditionExpression();
        assertEquals("(getDataObject(\"order\")/" + prefixOf(condition) + ":total > 100)", condition.getContent().get(0));
        // The gateway's default must be the very toRejected flow object that is found among the
        // flow elements.
        assertSame(elements.get("toRejected"), decide.getDefault());

        assertEquals(7, definitions.getBPMNDiagrams().get(0).getBPMNPlane().getDiagramElements().size());
    }

    /**
     * Finds the prefix that the expression declares, as an xmlns attribute, for the process
     * namespace. If there is no such declaration it throws an AssertionError naming the content,
     * so the test fails with a readable message.
     */
    private static String prefixOf(TExpression expression) {
        for (Map.Entry<QName, String> attribute : expression.getOtherAttributes().entrySet()) {
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getKey().getNamespaceURI())
                    && ProcessModels.NS.equals(attribute.getValue())) {
                return attribute.getKey().getLocalPart();
            }
        }
        throw new AssertionError("no namespace declaration on " + expression.getContent());
    }

    @Test
    public void rejectsAProcessWithoutIdOrNamespace() {
        ProcessModel noId = ProcessModels.orderProcess();
        // An empty id is rejected with the same message a missing one would get.
        noId.setId("");
        assertRejected(noId, "BPMN conversion error: Process has no id.");
        ProcessModel noNamespace = ProcessModels.orderProcess();
        noNamespace.setWsdlNamespace(null);
        assertRejected(noNamespace, "BPMN conversion error: Process has no namespace.");
    }

    @Test
    public void rejectsInvalidModels() {
        ProcessModel untyped = ProcessModels.orderProcess();
        // Clearing the type of a single data object is enough to make the whole conversion fail.
        untyped.getDataObjects().get("order").setType(null);
        assertRejected(untyped, "No data type referenced for data object order");

        ProcessModel mappingInProcess = ProcessModels.orderProcess();
        // A literal belongs inside data mappings, and when it is placed among the process elements
        // it is reported by its simple class name.
        mappingInProcess.getElements().add(new LiteralModel());
        assertRejected(mappingInProcess, "BPMN conversion error: unsupported model element LiteralModel");

        // Element 1 of the order process is cast to a positioned element, and a bare FlowModel
        // among its outgoing flows is rejected, with the fully qualified class name in the
        // message.
        ProcessModel plainFlow = ProcessModels.orderProcess();
        ((AbstractElementWithPosition) plainFlow.getElements().get(1)).getOutgoingFlows().add(new FlowModel());
        assertRejected(plainFlow, "Invalid model: SequenceFlowModel expected while " + FlowModel.class.getName() + " found.");
    }

    /**
     * Like the helper in the mapper test, the AssertionError from fail escapes the catch, so a
     * conversion that succeeds fails the test.
     */
    private static void assertRejected(ProcessModel processModel, String message) {
        try {
            Designer2BpmnTransformer.modelToBpmn(processModel);
            fail("expected " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
