/*
 * Writes the order process to files in a temporary folder for each test and reads them back. The
 * BPMN file is validated against the BPMN 2.0 XML schema, and its condition expression is checked
 * for a prefix that resolves to the process namespace. The WSDL file is reread with the
 * generator's own WSDL factory to check port types, messages, the embedded schema, the binding and
 * the service.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Port;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.transformers.ProcessModels;
import org.ow2.orchestra.util.XmlUtil;
import org.w3c.dom.Element;

public class WriteBpmnAndWsdlTest {

    private static final String NS = ProcessModels.NS;

    /**
     * TemporaryFolder creates the folder before each test and deletes it afterwards, so written
     * files never outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAValidBpmnFileWithTheExpressionsNamespaces() throws Exception {
        File bpmnFile = new File(folder.getRoot(), "Order.bpmn");
        Designer2BpmnTransformer.writeBpmn(ProcessModels.orderProcess(), bpmnFile);

        // Validation throws if the written file breaks the BPMN 2.0 schema, and the XSD is read
        // from a path relative to the working directory.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File("target/bpmn-schema/BPMN20.xsd"))
                .newValidator().validate(new StreamSource(bpmnFile));

        String xml = new String(Files.readAllBytes(bpmnFile.toPath()), StandardCharsets.UTF_8);
        Element condition = (Element) XmlUtil.getDocumentFromString(xml, false)
                .getElementsByTagNameNS("http://www.omg.org/spec/BPMN/20100524/MODEL", "conditionExpression").item(0);
        // The prefix is captured by the regex group rather than fixed, because the test only needs
        // it to resolve to NS.
        Matcher path = Pattern.compile("getDataObject\\(\"order\"\\)/(\\w+):total > 100").matcher(condition.getTextContent());
        assertTrue(condition.getTextContent(), path.find());
        // lookupNamespaceURI resolves the prefix against the declarations in scope on the
        // condition element, so the declaration may sit on that element or on any ancestor.
        assertEquals(NS, condition.lookupNamespaceURI(path.group(1)));
    }

    @Test
    public void writesAWsdlThatReadsBack() throws Exception {
        File wsdlFile = new File(folder.getRoot(), "Order.wsdl");
        ProcessModel process = ProcessModels.orderProcess();
        // A name outside ASCII comes through whatever the default charset (ISO-8859-1 in the tests).
        process.getInterfaces().get("BankInterface").getOperations().get("pay").setName("pay\u00e9");
        WSDLGenerator.writeWsdl(process, wsdlFile);
        // Reading the file back with the same factory shows the output parses as WSDL, including
        // the non-ASCII operation name.
        Definition wsdl = WSDLGenerator.getWsdlFactory().newWSDLReader().readWSDL(wsdlFile.getPath());

        assertNotNull(wsdl.getPortType(new QName(NS, "OrderInterface")).getOperation("submit", null, null).getOutput());
        // "pay" has no out message: a one-way operation.
        assertNull(wsdl.getPortType(new QName(NS, "BankInterface")).getOperation("pay\u00e9", null, null).getOutput());
        Message request = wsdl.getMessage(new QName(NS, "OrderRequest"));
        // Parts typed by XML Schema built-ins use the XSD namespace, while parts with custom types
        // use NS, and the order part refers to an element instead of a type.
        assertEquals(new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "decimal"), request.getPart("total").getTypeName());
        assertEquals(new QName(NS, "CodeType"), request.getPart("code").getTypeName());
        assertEquals(new QName(NS, "orderData"), request.getPart("order").getElementName());
        // The first extensibility element of the types section is taken as the embedded schema.
        Schema schema = (Schema) wsdl.getTypes().getExtensibilityElements().get(0);
        assertEquals(NS, schema.getElement().getAttribute("targetNamespace"));

        // "pay" is received by a task: its port type has no binding, hence no port.
        Binding binding = wsdl.getBinding(new QName(NS, "OrderInterfaceSOAPBinding"));
        assertNotNull(binding.getBindingOperation("submit", null, null));
        assertNull(wsdl.getBinding(new QName(NS, "BankInterfaceSOAPBinding")));
        Port port = wsdl.getService(new QName(NS, "OrderService")).getPort("OrderInterfacePort");
        // The port and the binding are compared by their binding QName.
        assertEquals(binding.getQName(), port.getBinding().getQName());
        // OrderService holds exactly one port, the one for OrderInterface.
        assertEquals(1, wsdl.getService(new QName(NS, "OrderService")).getPorts().size());
    }
}
