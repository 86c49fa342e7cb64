/*
 * Tests the BPMN reader on files made by the project's own writers. The order process is built,
 * written as BPMN and WSDL into a temporary folder, read back from the BPMN path, and then
 * compared by ids, kinds, geometry, interfaces, message and schema types, and mapping graphs. A
 * second test edits the written files as plain text to cover schema forms and selector paths the
 * writer does not produce. A third test feeds hand-made XML that must fail with a
 * TransformationException whose message contains given text.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionOperationModel;
import org.ow2.orchestra.designer.bpmn.model.data.LiteralModel;
import org.ow2.orchestra.designer.bpmn.model.data.OperationType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSequenceType;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.ProcessModels;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.Designer2BpmnTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.util.Misc;

public class Bpmn2DesignerTransformerTest {

    private static final String NS = ProcessModels.NS;

    /**
     * JUnit makes a fresh directory for each test method and deletes it afterwards, so files do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsBackAWrittenProcess() throws Exception {
        ProcessModel written = ProcessModels.orderProcess();
        File bpmnFile = new File(folder.getRoot(), "Order.bpmn");
        // The task mapping's prefix is then ns5, the one JAXB binds to NS on the enclosing service
        // task: the mapping must still declare it itself.
        Field counter = Misc.class.getDeclaredField("COUNTER");
        // COUNTER is a private static AtomicLong of Misc, so it is reached by reflection and
        // setAccessible. Its new value stays in place for any later code in the same JVM, because
        // nothing here sets it back.
        counter.setAccessible(true);
        ((AtomicLong) counter.get(null)).set(4);
        Designer2BpmnTransformer.writeBpmn(written, bpmnFile);
        // The reader gets only the BPMN path; the WSDL written into the same folder provides the
        // message and schema types checked below.
        WSDLGenerator.writeWsdl(written, new File(folder.getRoot(), "Order.wsdl"));

        ProcessModel process = Bpmn2DesignerTransformer.bpmnToModel(bpmnFile);
        // Comparing two lists checks all four values in one assertion and shows all of them when
        // it fails; 800 is the width given by position() in the builder.
        assertEquals(Arrays.asList("order", "Order", NS, 800), Arrays.asList(process.getId(), process.getName(),
                process.getWsdlNamespace(), process.getWidth()));
        // Ten is the pool, the five flow nodes and the four sequence flows; data objects and
        // mapping nodes are held elsewhere.
        assertEquals(10, process.getElements().size());

        EventModel start = (EventModel) element(process, "start");
        assertEquals(EventModel.Kind.START, start.getKind());
        assertEquals("startName", start.getName());
        // These values are the geometry node() gives every flow node: x 20 for start, y 100, and
        // 40 by 40.
        assertEquals(Arrays.asList(20, 100, 40, 40), Arrays.asList(start.getX(), start.getY(), start.getWidth(), start.getHeight()));
        assertEquals(EventModel.Kind.END, ((EventModel) element(process, "rejected")).getKind());
        GatewayModel decide = (GatewayModel) element(process, "decide");
        assertEquals(GatewayModel.Kind.EXCLUSIVE, decide.getKind());
        TaskModel check = (TaskModel) element(process, "check");

        PoolModel bank = (PoolModel) element(process, "bank");
        assertEquals(400, bank.getY());
        OperationModel pay = bank.getInterfaces().get("BankInterface").getOperations().get("pay");
        // Identity, not equality: after reading, the pool and the process must share one operation
        // object, as in the written model.
        assertSame(pay, process.getInterfaces().get("BankInterface").getOperations().get("pay"));
        // The reader must restore the link from the operation back to the task that receives it.
        assertEquals(Arrays.asList(check), pay.getReceiveElements());
        OperationModel submit = process.getInterfaces().get("OrderInterface").getOperations().get("submit");
        assertEquals(Arrays.asList(start), submit.getReceiveElements());
        assertEquals(new QName(NS, "OrderResponse"), submit.getOutMessageType().getQName());

        // The data object's type is the WSDL message, with its parts' types from the inline schema.
        DataObjectModel order = process.getDataObjects().get("order");
        WSDLMessageModel request = (WSDLMessageModel) order.getType();
        // The data object's type and the operation's input message must resolve to one object, not
        // two equal copies.
        assertSame(request, submit.getInMessageType());
        // Part index 1 is "code"; its type keeps the NS qualification instead of being mapped to
        // an XML Schema built-in type.
        assertEquals(new QName(NS, "CodeType"), request.getParts().get(1).getXsdType().getQName());
        XSDElementModel orderData = request.getParts().get(2).getXsdElement();
        // Part index 2 is typed by an element whose sequence type is read back, with "amount"
        // first.
        assertEquals(new QName(NS, "amount"), ((XSDSequenceType) orderData.getType()).getElements().get(0).getQName());

        SequenceFlowModel toApproved = (SequenceFlowModel) element(process, "toApproved");
        assertSame(decide, toApproved.getSourceElement());
        assertSame(element(process, "approved"), toApproved.getTargetElement());
        // Checks the other direction of the link: the flow must also be registered on its source
        // gateway.
        assertTrue(decide.getOutgoingFlows().contains(toApproved));
        assertFalse(toApproved.isDefault());
        assertTrue(((SequenceFlowModel) element(process, "toRejected")).isDefault());
        assertTrue(toApproved.hasCondition());
        // The flow's condition mapping must come back as total compared with 100 into the
        // "condition" input.
        assertMapping(toApproved.getDataMappingModel(), OperationType.IS_GREATER_THAN, order, "total", "100", "condition");

        assertEquals("amount", check.getDataInputs().get(0).getName());
        assertMapping(check.getDataMappingModel(), OperationType.ADD, order, "total", "5", "amount");
    }

    @Test
    public void readsSchemasAndPathsTheWriterDoesNotWrite() throws Exception {
        ProcessModel written = ProcessModels.orderProcess();
        File bpmnFile = new File(folder.getRoot(), "Order.bpmn");
        File wsdlFile = new File(folder.getRoot(), "Order.wsdl");
        // The unchanged files are written first; the edits below then work on the writer's exact
        // text.
        Designer2BpmnTransformer.writeBpmn(written, bpmnFile);
        WSDLGenerator.writeWsdl(written, wsdlFile);
        // A global element named as the "code" part's type; an untyped element and a reference to
        // that element in the order sequence; a hyphen in the mapped path.
        replace(wsdlFile, "<simpleType name=\"CodeType\"/>", "<simpleType name=\"CodeType\"/><element name=\"CodeType\" type=\"string\"/>");
        // The new elements are inserted before "amount", so "note" becomes index 0, the reference
        // index 1, and "amount" moves to index 2.
        replace(wsdlFile, "<sequence>", "<sequence><element name=\"note\"/><element ref=\"tns:CodeType\"/>");
        // Every occurrence is replaced, so both the task mapping and the condition mapping now
        // select "total-due".
        replace(bpmnFile, ":total", ":total-due");

        ProcessModel process = Bpmn2DesignerTransformer.bpmnToModel(bpmnFile);
        DataObjectModel order = process.getDataObjects().get("order");
        WSDLMessageModel request = (WSDLMessageModel) order.getType();
        // A global element with the same name as the type must not change the part's type, since
        // it still resolves to the simple type "CodeType".
        assertEquals(new QName(NS, "CodeType"), request.getParts().get(1).getXsdType().getQName());
        List<XSDElementModel> sequence = ((XSDSequenceType) request.getParts().get(2).getXsdElement().getType()).getElements();
        // The element without a type reads as xsd:anyType, and the reference resolves to the
        // global "CodeType" element whose type is xsd:string.
        assertEquals(Arrays.asList(new QName(ProcessModels.XSD, "anyType"), new QName(NS, "CodeType"), new QName(ProcessModels.XSD, "string")),
                Arrays.asList(sequence.get(0).getType().getQName(), sequence.get(1).getQName(), sequence.get(1).getType().getQName()));
        assertMapping(((TaskModel) element(process, "check")).getDataMappingModel(), OperationType.ADD, order, "total-due", "5", "amount");
    }

    /**
     * Reads the whole file as UTF-8, replaces every literal occurrence (String.replace, not a
     * regex), and overwrites the file.
     */
    private static void replace(File file, String text, String replacement) throws Exception {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** The mapping is: operation(order/{NS}path, literal) -> data input. */
    private static void assertMapping(DataMappingModel mapping, OperationType type, DataObjectModel dataObject, String path,
            String literal, String dataInput) {
        ExpressionDataInputModel target = null;
        // Keeps the last data-input node found; the mappings checked here hold only one. If there
        // is none, target stays null and the next line throws NullPointerException.
        for (AbstractElement element : mapping.getElements()) {
            if (element instanceof ExpressionDataInputModel) {
                target = (ExpressionDataInputModel) element;
            }
        }
        assertEquals(dataInput, target.getDataInputModel().getName());
        // Walks the graph backwards: the target's first incoming flow comes from the operation,
        // whose incoming flows 0 and 1 come from the data object and the literal, in the order the
        // builder's link calls use.
        ExpressionOperationModel operation = (ExpressionOperationModel) target.getIncomingFlows().get(0).getSourceElement();
        assertEquals(type, operation.getType());
        ExpressionDataObjectModel source = (ExpressionDataObjectModel) operation.getIncomingFlows().get(0).getSourceElement();
        assertSame(dataObject, source.getDataObjectModel());
        assertEquals("{" + NS + "}" + path, source.getChildNodeSelector());
        assertEquals(literal, ((LiteralModel) operation.getIncomingFlows().get(1).getSourceElement()).getValue());
    }

    /**
     * Searches only the process's top-level elements by id; throwing AssertionError makes a
     * missing id fail the test with a clear message.
     */
    private static AbstractElement element(ProcessModel process, String id) {
        for (AbstractElement element : process.getElements()) {
            if (id.equals(element.getId())) {
                return element;
            }
        }
        throw new AssertionError("no element " + id);
    }

    @Test
    public void rejectsFilesItCannotConvert() throws Exception {
        // Well-formed XML that is not BPMN at all.
        assertRejected("<notes><note>not a process</note></notes>", "cannot read");
        // With no flow elements, definitions() writes no process element at all.
        assertRejected(definitions(""), "holds no process.");
        // The data object has no type reference, so the reader cannot give it a data type.
        assertRejected(definitions("<dataObject id='d' name='d'/>"), "No datatype defined for dataObject d");
        // The flow's target is an intermediate throw event, which the reader does not accept as a
        // valid flow element.
        assertRejected(definitions("<startEvent id='s'/><intermediateThrowEvent id='t'/>"
                + "<sequenceFlow id='f' sourceRef='s' targetRef='t'/>"),
                "BPMN conversion error: targetRef attribute of sequenceFlow f is not a valid FlowElement.");
    }

    /** A BPMN file whose process holds the flow elements, or with no process when there are none. */
    private static String definitions(String flowElements) {
        // For example definitions("<startEvent id='s'/>") gives a definitions element in the BPMN
        // model namespace that wraps <process id='p'><startEvent id='s'/></process>; attributes
        // use single quotes so they fit inside Java string literals.
        return "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='urn:p'>"
                + (flowElements.isEmpty() ? "" : "<process id='p'>" + flowElements + "</process>") + "</definitions>";
    }

    private void assertRejected(String xml, String message) throws Exception {
        // Each call gets a new, uniquely named file, so one test can check several inputs.
        File bpmnFile = folder.newFile();
        Files.write(bpmnFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        try {
            Bpmn2DesignerTransformer.bpmnToModel(bpmnFile);
            // fail throws AssertionError, which the TransformationException catch below does not
            // intercept.
            fail("expected " + message);
        } catch (TransformationException e) {
            // A containment check, so prefixes or added detail in the message are allowed; the
            // actual message is used as the failure text.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
