/*
 * Turns a designer data mapping graph into BPMN data input associations, one per data input node
 * of the mapping. modelToBPMN builds the target (to) XPath for each data input and binds it to the
 * declared DataInput of the same name. It then asks getXPathExpression for the source (from)
 * XPath. getXPathExpression walks the graph backwards along incoming flows, through operations
 * down to data objects and literals. Along the way it adds data object source references to the
 * association and namespace declarations to the from expression.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionOperationModel;
import org.ow2.orchestra.designer.bpmn.model.data.LiteralModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFormalExpression;
import org.ow2.orchestra.util.Misc;

public final class DataMapperTransformer {

    private DataMapperTransformer() {
    }

    /**
     * Returns an empty list when the mapping is null. Otherwise it returns one association per
     * ExpressionDataInputModel, in the order of the mapping's elements, each with exactly one
     * assignment. Throws TransformationException when an input has no DataInput of that name or
     * when its source graph cannot be turned into XPath.
     */
    public static List<DataInputAssociation> modelToBPMN(DataMappingModel dataMappingModel, List<DataInput> dataInputs,
            Map<String, DataObjectModel> dataObjectModels, Designer2BpmnContext context) throws TransformationException {
        List<DataInputAssociation> dataInputAssociations = new ArrayList<DataInputAssociation>();
        if (dataMappingModel == null) {
            return dataInputAssociations;
        }

        List<ExpressionDataInputModel> dataInputModels = new ArrayList<ExpressionDataInputModel>();

        // Only data input nodes start an association; data objects, literals and operations are
        // reached later by walking flows back from these nodes.
        for (AbstractElement element : dataMappingModel.getElements()) {
            if (element instanceof ExpressionDataInputModel) {
                ExpressionDataInputModel expressionDataInputModel = (ExpressionDataInputModel) element;
                dataInputModels.add(expressionDataInputModel);
            }
        }

        for (ExpressionDataInputModel dataInputModel : dataInputModels) {
            DataInputAssociation dataInputAssociation = new DataInputAssociation();

            /* Add assignment (<to> part) */
            Assignment assignment = new Assignment();
            TFormalExpression toExpression = new TFormalExpression();

            String dataInputName = dataInputModel.getDataInputModel().getName();
            // Without a child node selector the target is the whole data input, e.g. an input
            // named order gives getDataInput("order").
            if (dataInputModel.getChildNodeSelector() == null) {
                toExpression.getContent().add("getDataInput(\"" + dataInputName + "\")");
            } else {
                QName childNodeQName = QName.valueOf(dataInputModel.getChildNodeSelector());
                String prefix = Misc.getHumanReadableId("ns");
                toExpression.getOtherAttributes().put(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix),
                        childNodeQName.getNamespaceURI());
                toExpression.getContent()
                        .add("getDataInput(\"" + dataInputName + "\")/" + prefix + ":" + childNodeQName.getLocalPart());
            }

            assignment.setTo(toExpression);

            // The loop does not stop at the first match, so if several declared DataInputs share
            // the name, the last one in the list becomes the target.
            DataInput dataInput = null;
            for (DataInput di : dataInputs) {
                if (di.getName().equals(dataInputName)) {
                    dataInput = di;
                }
            }
            if (dataInput == null) {
                throw new TransformationException("No dataInput " + dataInputName + " declared in element");
            }

            dataInputAssociation.setTargetRef(dataInput);

            /* Add assignment (<from> part) */
            TFormalExpression fromExpression = new TFormalExpression();
            // The from expression is passed in so that prefixes needed by source-side child node
            // selectors are declared on the element that holds this XPath text.
            fromExpression.getContent().add(
                    getXPathExpression(dataInputModel, dataObjectModels, dataInputAssociation, fromExpression, context));

            assignment.setFrom(fromExpression);

            dataInputAssociation.getAssignments().add(assignment);

            dataInputAssociations.add(dataInputAssociation);
        }

        return dataInputAssociations;
    }

    /**
     * Returns the XPath text for one node of the mapping graph, recursing through incoming flows.
     * Node classes other than the four handled end in TransformationException, as does an
     * operation type with no case in the switch.
     */
    private static String getXPathExpression(AbstractElementWithPosition expressionElementModel,
            Map<String, DataObjectModel> dataObjectModels, DataInputAssociation dataInputAssociation,
            TExpression targetExpression, Designer2BpmnContext context) throws TransformationException {
        if (expressionElementModel instanceof ExpressionDataInputModel) {
            // A data input takes its value from exactly one source, so zero or several incoming
            // flows are rejected rather than one being picked.
            if (expressionElementModel.getIncomingFlows().size() != 1) {
                throw new TransformationException("Invalid incoming flow number in data mapping");
            }
            FlowModel incomingFlow = expressionElementModel.getIncomingFlows().get(0);
            return getXPathExpression(incomingFlow.getSourceElement(), dataObjectModels, dataInputAssociation, targetExpression,
                    context);
        } else if (expressionElementModel instanceof ExpressionDataObjectModel) {
            ExpressionDataObjectModel elementModel = (ExpressionDataObjectModel) expressionElementModel;

            /* Build a string expression for the current element (XPath expression) first */
            String dataObjectName = elementModel.getDataObjectModel().getName();

            // The data object is looked up in the process map by the referenced model's name, so
            // the map entry is what gets transformed and registered.
            DataObjectModel dataObjectModel = dataObjectModels.get(dataObjectName);
            if (dataObjectModel == null) {
                throw new TransformationException("No dataObject " + dataObjectName + " declared in the process");
            }

            // we add the dataObject in the process if it does not already exist
            ElementTransformer.modelToBpmnDataObject(context, dataObjectModel);
            TDataObject dataObject = (TDataObject) context.getModelsMap().get(dataObjectModel);

            // The source ref wraps the BPMN data object itself through the JAXB factory, not a
            // QName, so the data object must already exist in the models map here.
            dataInputAssociation.getSourceReves().add(context.getBpmnObjectFactory().createTDataAssociationSourceRef(dataObject));

            if (elementModel.getChildNodeSelector() == null) {
                return "getDataObject(\"" + dataObjectName + "\")";
            } else {
                QName childNodeQName = QName.valueOf(elementModel.getChildNodeSelector());
                String prefix = Misc.getHumanReadableId("ns");
                targetExpression.getOtherAttributes().put(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix),
                        childNodeQName.getNamespaceURI());
                return "getDataObject(\"" + dataObjectName + "\")/" + prefix + ":" + childNodeQName.getLocalPart();
            }

        } else if (expressionElementModel instanceof LiteralModel) {
            LiteralModel elementModel = (LiteralModel) expressionElementModel;
            String value = elementModel.getValue();
            // Only xsd:string and xsd:dateTime literals are quoted, e.g. value abc becomes "abc";
            // the value is placed between the quotes as is.
            if (elementModel.getType() != null
                    && (new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string").equals(elementModel.getType().getQName()) || new QName(
                            XMLConstants.W3C_XML_SCHEMA_NS_URI, "dateTime").equals(elementModel.getType().getQName()))) {
                return "\"" + value + "\"";
            } else if (elementModel.getType() != null
                    && (new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "boolean").equals(elementModel.getType().getQName()))) {
                // Any casing of true gives the XPath function true(); every other value, null
                // included, gives false().
                if ("true".equalsIgnoreCase(value)) {
                    return "true()";
                } else {
                    return "false()";
                }
            } else {
                // Untyped literals and every other type are emitted verbatim, so 42 stays 42 in
                // the XPath.
                return value;
            }
        } else if (expressionElementModel instanceof ExpressionOperationModel) {
            ExpressionOperationModel operationModel = (ExpressionOperationModel) expressionElementModel;
            // Every operation is binary. Operand order follows the incoming flow list, which
            // matters for SUBTRACT, DIVIDE and the comparisons.
            if (operationModel.getIncomingFlows().size() != 2) {
                throw new TransformationException("Error in data mapping: operation " + operationModel.getType()
                        + " needs 2 operands but has " + operationModel.getIncomingFlows().size());
            }

            String operand1 = getXPathExpression(operationModel.getIncomingFlows().get(0).getSourceElement(), dataObjectModels,
                    dataInputAssociation, targetExpression, context);
            String operand2 = getXPathExpression(operationModel.getIncomingFlows().get(1).getSourceElement(), dataObjectModels,
                    dataInputAssociation, targetExpression, context);
            // Arithmetic and comparison results are parenthesised so nesting keeps its grouping:
            // ADD of data object a and literal 1, fed into MULTIPLY with 2, yields
            // ((getDataObject("a") + 1) * 2).
            switch (operationModel.getType()) {
            case CONCATENATE:
                return "concat(" + operand1 + "," + operand2 + ")";
            case ADD:
                return "(" + operand1 + " + " + operand2 + ")";
            case SUBTRACT:
                return "(" + operand1 + " - " + operand2 + ")";
            case DIVIDE:
                return "(" + operand1 + " div " + operand2 + ")";
            case MULTIPLY:
                return "(" + operand1 + " * " + operand2 + ")";
            case IS_GREATER_THAN:
                return "(" + operand1 + " > " + operand2 + ")";
            case IS_GREATER_OR_EQUALS:
                return "(" + operand1 + " >= " + operand2 + ")";
            case IS_LESS_THAN:
                return "(" + operand1 + " < " + operand2 + ")";
            case IS_LESS_OR_EQUALS:
                return "(" + operand1 + " <= " + operand2 + ")";
            case NOT_EQUALS:
                return "(" + operand1 + " != " + operand2 + ")";
            case EQUALS:
                return "(" + operand1 + " = " + operand2 + ")";
            case AND:
                return "(" + operand1 + " and " + operand2 + ")";
            case OR:
                return "(" + operand1 + " or " + operand2 + ")";
            }
        }
        // Reached for an unsupported node class, and also when an operation's type matches none of
        // the cases above.
        throw new TransformationException("Invalid type in data mapping: " + expressionElementModel.getClass().getName());
    }
}
