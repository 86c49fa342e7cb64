/*
 * Tests the expression parser that turns BPMN data-input assignments into a task's mapping graph
 * of operation, literal and data-input nodes. Each test builds Assignment objects from plain text,
 * with the target as a getDataInput call and the source as an expression, and passes them to
 * DataMapperTransformer.bpmnToModel for one task with a fresh context. The assertions walk
 * incoming flows from the data-input node back to the leaves to check the operator tree, the
 * operand order, the literal types, the node positions and the exact error messages.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionOperationModel;
import org.ow2.orchestra.designer.bpmn.model.data.LiteralModel;
import org.ow2.orchestra.designer.bpmn.model.data.OperationType;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TFormalExpression;

public class DataMapperTransformerTest {

    /**
     * JUnit creates a new test instance per test method, so every test starts with a task that has
     * no inputs and no mapping.
     */
    private final TaskModel task = new TaskModel();

    @Test
    public void parsesOperationsLiteralsAndLaysThemOut() throws Exception {
        DataInputModel total = new DataInputModel();
        total.setName("total");
        task.getDataInputs().add(total);
        // Both associations go in one call; the second names an input "other" that the task does
        // not declare.
        map(association("getDataInput(\"total\")", "(1 + 2) * 3"),
                association("getDataInput(\"other\")", "concat(\"a,b\", \"2020-01-01T10:00:00\")"));

        List<ExpressionDataInputModel> targets = new ArrayList<ExpressionDataInputModel>();
        for (AbstractElement element : task.getDataMappingModel().getElements()) {
            if (element instanceof ExpressionDataInputModel) {
                targets.add((ExpressionDataInputModel) element);
            }
        }
        ExpressionDataInputModel target = targets.get(0);
        assertEquals(total, target.getDataInputModel());
        // The add's operands hold unbalanced parentheses, so the expression is a product.
        ExpressionOperationModel product = (ExpressionOperationModel) source(target, 0);
        assertEquals(OperationType.MULTIPLY, product.getType());
        ExpressionOperationModel sum = (ExpressionOperationModel) source(product, 0);
        assertEquals(OperationType.ADD, sum.getType());
        assertLiteral(source(sum, 1), "2", "decimal");
        assertLiteral(source(product, 1), "3", "decimal");
        // Leaves stack 60 apart at x 20; each node stands 100 right of its sources, midway down.
        assertEquals(Arrays.asList(20, 80, 120, 50, 20, 140, 220, 80, 320, 80), Arrays.asList(source(sum, 1).getX(),
                source(sum, 1).getY(), sum.getX(), sum.getY(), source(product, 1).getX(), source(product, 1).getY(),
                product.getX(), product.getY(), target.getX(), target.getY()));

        // The second mapping, for no declared input, starts 60 below the first one's last row.
        ExpressionDataInputModel unknown = targets.get(1);
        // No input named "other" exists on the task, so the target node links to no input model.
        assertEquals(null, unknown.getDataInputModel());
        ExpressionOperationModel concat = (ExpressionOperationModel) source(unknown, 0);
        assertEquals(OperationType.CONCATENATE, concat.getType());
        // The comma inside the quoted string is not taken as an argument separator, and the quotes
        // are not part of the literal's value.
        assertLiteral(source(concat, 0), "a,b", "string");
        // A string shaped like a timestamp is typed xsd:dateTime instead of xsd:string.
        assertLiteral(source(concat, 1), "2020-01-01T10:00:00", "dateTime");
        // 200 is the first mapping's last row, 140, plus 60.
        assertEquals(200, source(concat, 0).getY());
    }

    @Test
    public void splitsAtTheLoosestOperatorOutsideParentheses() throws Exception {
        // Pairs of expression and expected tree. The "and" sits above the comparisons, the
        // comparison above "+", "div" maps to DIVIDE, "-4" stays a negative literal, and tree()
        // prints string literals without their quotes.
        String[] expressionsAndTrees = {"1 = 2 and 3 != 4", "AND(EQUALS(1,2),NOT_EQUALS(3,4))",
            "1 + 2 > 3", "IS_GREATER_THAN(ADD(1,2),3)", "2 * 3 - 1", "SUBTRACT(MULTIPLY(2,3),1)",
            "6 div 2 * 3", "MULTIPLY(DIVIDE(6,2),3)", "(1 + (2 + 3))", "ADD(1,ADD(2,3))",
            "(1 - 2) * (3 - -4)", "MULTIPLY(SUBTRACT(1,2),SUBTRACT(3,-4))",
            "(concat(\"a\",\"b\") + concat(\"c\",concat(\"d\",\"e\")))",
            "ADD(CONCATENATE(a,b),CONCATENATE(c,CONCATENATE(d,e)))"};
        // Steps by two, reading one expression and its expected tree per pass, with the same task
        // and repeated map calls.
        for (int i = 0; i < expressionsAndTrees.length; i += 2) {
            map(association("getDataInput(\"total\")", expressionsAndTrees[i]));
            // Index 0 of the mapping elements is taken as the data-input target.
            AbstractElementWithPosition target = (AbstractElementWithPosition) task.getDataMappingModel().getElements().get(0);
            // The expression is the assertion message, so a failure shows which input went wrong.
            assertEquals(expressionsAndTrees[i], expressionsAndTrees[i + 1], tree(source(target, 0)));
        }
    }

    /**
     * Prints literals as their raw value and every other node as TYPE(first,second), casting it to
     * an operation with two incoming flows.
     */
    private static String tree(AbstractElementWithPosition element) {
        if (element instanceof LiteralModel) {
            return ((LiteralModel) element).getValue();
        }
        return ((ExpressionOperationModel) element).getType() + "(" + tree(source(element, 0)) + "," + tree(source(element, 1)) + ")";
    }

    @Test
    public void rejectsExpressionsItCannotParse() {
        // An operator with nothing after it fails with a general message.
        assertRejected("Unable to generate expression.", "total + ");
        // Equality is exact, including the two spaces before "later"; a bare word that is neither
        // a number nor quoted is not accepted as an operand.
        assertRejected("Invalid second operand in operation ADD:  later", "1 + later");
    }

    private void assertRejected(String message, String from) {
        try {
            map(association("getDataInput(\"total\")", from));
            fail("expected " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * A new Bpmn2DesignerContext is used on every call, so no state is kept between map calls
     * apart from the task itself.
     */
    private void map(DataInputAssociation... associations) throws TransformationException {
        DataMapperTransformer.bpmnToModel(Arrays.asList(associations), task, new Bpmn2DesignerContext());
    }

    /**
     * Wraps one assignment in an association: to selects the data input by name, from holds the
     * expression text.
     */
    private static DataInputAssociation association(String to, String from) {
        Assignment assignment = new Assignment();
        assignment.setTo(expression(to));
        assignment.setFrom(expression(from));
        DataInputAssociation association = new DataInputAssociation();
        association.getAssignments().add(assignment);
        return association;
    }

    /**
     * The text is the only item in the expression's content list.
     */
    private static TFormalExpression expression(String text) {
        TFormalExpression expression = new TFormalExpression();
        expression.getContent().add(text);
        return expression;
    }

    /**
     * The operand index is the incoming-flow index: 0 is the first operand and 1 the second.
     */
    private static AbstractElementWithPosition source(AbstractElementWithPosition element, int operand) {
        return element.getIncomingFlows().get(operand).getSourceElement();
    }

    private static void assertLiteral(AbstractElementWithPosition element, String value, String xsdType) {
        assertEquals(value, ((LiteralModel) element).getValue());
        // Literal types are always expected in the XML Schema namespace; only the local name
        // varies.
        assertEquals(new QName("http://www.w3.org/2001/XMLSchema", xsdType), ((LiteralModel) element).getType().getQName());
    }
}
