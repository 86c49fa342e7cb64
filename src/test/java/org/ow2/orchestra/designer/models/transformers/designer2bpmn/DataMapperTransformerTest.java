/*
 * Checks how the data-mapping transformer turns a graph of literals, operations and data-input
 * nodes into BPMN input associations, and which malformed graphs it rejects and with which
 * message. Each test builds its graph into the shared mapping field through the helpers, which
 * also record every data input in dataInputs. The test then passes both to modelToBPMN with an
 * empty data-object map and a fresh context. JUnit makes a new instance for each test method, so
 * the two fields start empty in every test but carry state between the steps inside one test.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.ow2.orchestra.designer.models.transformers.ProcessModels.link;
import static org.ow2.orchestra.designer.models.transformers.ProcessModels.literal;
import static org.ow2.orchestra.designer.models.transformers.ProcessModels.mappingNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionOperationModel;
import org.ow2.orchestra.designer.bpmn.model.data.OperationType;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;

public class DataMapperTransformerTest {

    private final DataMappingModel mapping = new DataMappingModel();

    private final List<DataInput> dataInputs = new ArrayList<DataInput>();

    @Test
    public void writesLiteralsAndOperationsAsXPath() throws Exception {
        // The child selector names an element in the urn:items namespace, so the target path must
        // use a prefix that is declared on the To expression.
        ExpressionDataInputModel item = input("in", "{urn:items}item");
        link(mapping, operation(OperationType.CONCATENATE, literal(mapping, "a b", "string"),
                literal(mapping, "TRUE", "boolean")), item);
        // Nested operation: its result becomes the first operand of MULTIPLY, which gives the
        // inner parentheses in ((3 - 2) * ...).
        ExpressionOperationModel difference = operation(OperationType.SUBTRACT, literal(mapping, "3", "decimal"),
                literal(mapping, "2", "decimal"));
        link(mapping, operation(OperationType.MULTIPLY, difference, literal(mapping, "yes", "boolean")),
                input("total", null));

        List<Assignment> assignments = new ArrayList<Assignment>();
        // Only the first assignment of each association is kept, and index 0 is expected to belong
        // to the "in" target and index 1 to "total".
        for (org.ow2.orchestra.jaxb.bpmn.DataInputAssociation association : DataMapperTransformer.modelToBPMN(mapping,
                dataInputs, Collections.<String, DataObjectModel> emptyMap(), new Designer2BpmnContext())) {
            assignments.add(association.getAssignments().get(0));
        }

        // The prefix is generated, so the test reads it back from the single extra attribute
        // instead of hard-coding it.
        Map.Entry<QName, String> prefix = assignments.get(0).getTo().getOtherAttributes().entrySet().iterator().next();
        assertEquals(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.getKey().getLocalPart()), prefix.getKey());
        assertEquals("urn:items", prefix.getValue());
        assertEquals("getDataInput(\"in\")/" + prefix.getKey().getLocalPart() + ":item",
                assignments.get(0).getTo().getContent().get(0));
        // Boolean literals come out as XPath functions: "TRUE" gives true(), while "yes" in the
        // next check gives false().
        assertEquals("concat(\"a b\",true())", assignments.get(0).getFrom().getContent().get(0));
        assertEquals("((3 - 2) * false())", assignments.get(1).getFrom().getContent().get(0));
    }

    @Test
    public void rejectsMalformedMappings() {
        // This input has no incoming link, and it is removed afterwards so that the following
        // cases are not rejected because of it.
        ExpressionDataInputModel unfed = input("unfed", null);
        assertRejected("Invalid incoming flow number in data mapping");
        mapping.getElements().remove(unfed);

        ExpressionOperationModel add = operation(OperationType.ADD, literal(mapping, "1", "decimal"));
        link(mapping, add, input("sum", null));
        assertRejected("Error in data mapping: operation ADD needs 2 operands but has 1");
        // Only the mapping elements are reset here, and dataInputs still holds the entries for
        // unfed and sum.
        mapping.getElements().clear();

        DataObjectModel unknown = new DataObjectModel();
        unknown.setName("unknown");
        ExpressionDataObjectModel source = mappingNode(mapping, new ExpressionDataObjectModel());
        source.setDataObjectModel(unknown);
        link(mapping, source, input("copy", null));
        // The data-object map passed in is empty, so any data-object reference fails its lookup.
        assertRejected("No dataObject unknown declared in the process");

        // Once copy is no longer declared, the dataInput error is reported instead of the
        // data-object error, so the transformer checks data inputs before it resolves data
        // objects.
        dataInputs.clear();
        assertRejected("No dataInput copy declared in element");
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a transformation that
     * succeeds still fails the test.
     */
    private void assertRejected(String message) {
        try {
            DataMapperTransformer.modelToBPMN(mapping, dataInputs, Collections.<String, DataObjectModel> emptyMap(),
                    new Designer2BpmnContext());
            fail("expected " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Registers the name twice: once as the designer model that the node points to, and once as
     * the BPMN DataInput that modelToBPMN must find in dataInputs.
     */
    private ExpressionDataInputModel input(String name, String childNodeSelector) {
        DataInputModel dataInputModel = new DataInputModel();
        dataInputModel.setName(name);
        DataInput dataInput = new DataInput();
        dataInput.setName(name);
        dataInputs.add(dataInput);
        ExpressionDataInputModel input = mappingNode(mapping, new ExpressionDataInputModel());
        input.setDataInputModel(dataInputModel);
        input.setChildNodeSelector(childNodeSelector);
        return input;
    }

    /**
     * Operands are linked in argument order, and that order is kept in the output, so SUBTRACT(3,
     * 2) gives 3 - 2. Passing fewer operands than the type needs is how the ADD case is made
     * invalid.
     */
    private ExpressionOperationModel operation(OperationType type, AbstractElementWithPosition... operands) {
        ExpressionOperationModel operation = mappingNode(mapping, new ExpressionOperationModel());
        operation.setType(type);
        for (AbstractElementWithPosition operand : operands) {
            link(mapping, operand, operation);
        }
        return operation;
    }
}
