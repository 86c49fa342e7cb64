/*
 * Turns the data input associations of a BPMN element, read through JAXB, into the designer's
 * data-mapping graph. Each assignment's target text becomes an ExpressionDataInputModel bound by
 * name to one of the element's data inputs. Its source text goes to parseXpathExpression, which
 * tries binary operations, then getDataObject references, then literals, and recurses into
 * operands. Every node and FlowModel created is appended to one DataMappingModel, with flows
 * pointing from sources toward the target, and generateLayout then places the trees left to right.
 * getDataInputModels has to fill the element's data inputs first, since the target lookup searches
 * that list.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionOperationModel;
import org.ow2.orchestra.designer.bpmn.model.data.LiteralModel;
import org.ow2.orchestra.designer.bpmn.model.data.OperationType;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSimpleType;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithData;
import org.ow2.orchestra.designer.bpmn.model.process.IBPMNElementWithData;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;

public final class DataMapperTransformer {
	
	/**
	 * Only static members exist; the private constructor blocks instantiation.
	 */
	private DataMapperTransformer() {
	}

	
	/**
	 * Builds one target and one source tree per assignment and joins them with a flow. An
	 * unparseable source aborts the whole transformation rather than leaving a target with no
	 * input. All assignments of one association share the same position.
	 */
	private static void bpmnToModel(DataInputAssociation dataInputAssociation, DataMappingModel dataMappingModel, IBPMNElementWithData elementWithData, Bpmn2DesignerContext context, int position) throws TransformationException {
		
		for (Assignment assignment : dataInputAssociation.getAssignments()) {
			ExpressionDataInputModel expressionDataInputModel = getToExpressionModel(assignment.getTo(), dataMappingModel, elementWithData, position);
			
			AbstractElementWithPosition fromExpressionModel = getFromExpressionModel(assignment.getFrom(), dataMappingModel, context, position);
			if (fromExpressionModel == null) {
				throw new TransformationException("Unable to generate expression.");
			}
			
			// The flow is registered on both ends and in the mapping's element list;
			// generateLayout walks incoming flows only, so a target missing this entry would be
			// placed without its source tree.
			FlowModel flowModel = new FlowModel();
			flowModel.setSourceElement(fromExpressionModel);
			fromExpressionModel.getOutgoingFlows().add(flowModel);
			
			flowModel.setTargetElement(expressionDataInputModel);
			expressionDataInputModel.getIncomingFlows().add(flowModel);
			
			dataMappingModel.getElements().add(flowModel);
		}
		
	}
	
	private static ExpressionDataInputModel getToExpressionModel(
			TExpression toExpression, DataMappingModel dataMappingModel, IBPMNElementWithData elementWithData, int position) {
		
		String toExpr = "";
		// Keeps the last non-empty text node of the mixed content, skipping element children; with
		// no text, the empty string matches neither pattern below.
		for (Object content : toExpression.getContent()) {
			if (content instanceof String && !"".equals(content)) {
				toExpr = (String)content;
			}
		}
		
		ExpressionDataInputModel expressionDataInputModel = new ExpressionDataInputModel();
		
		DataInputModel dataInputModel = null;
		
		String childNodeSelector = null;
		
		// The pattern with a child path is tried first: getDataInput("in")/ns:item gives the name
		// in and the child path ns:item. find() is unanchored and both groups are greedy.
		String dataInputPatternStr = "getDataInput\\(\"(.*)\"\\)/(.*)";
		Pattern pattern = Pattern.compile(dataInputPatternStr);

		// searching in the input 
		Matcher matcher = pattern.matcher(toExpr);
		boolean matchFound = matcher.find();
 
		if (matchFound) {
			String dataInputName = matcher.group(1);
			String childPath = matcher.group(2);
		    
			// A path with exactly one colon becomes {namespace}local form, taking the namespace
			// from the expression's xmlns attribute for that prefix; with ns bound to N, ns:item
			// becomes {N}item. Paths with no colon or several colons are kept as written.
			String[] prefixAndLocalName = childPath.split(":");
			if (prefixAndLocalName.length == 2) {
				String prefix = prefixAndLocalName[0];
				String namespace = toExpression.getOtherAttributes().get(new QName("http://www.w3.org/2000/xmlns/", prefix));
				childNodeSelector = "{" + namespace + "}" + prefixAndLocalName[1];
			}
			else {
				childNodeSelector = childPath;
			}
			
			// There is no break, so if names repeat, the last matching data input wins; with no
			// match the target keeps a null data input.
			for (DataInputModel dim : elementWithData.getDataInputs()) {
				if (dim.getName().equals(dataInputName)) {
					dataInputModel = dim;
				}
			}
		}
		else {
			// Without a child path only the input name is taken, and the child selector stays
			// null.
			String dataInputPatternStr2 = "getDataInput\\(\"(.*)\"\\)";
			Pattern pattern2 = Pattern.compile(dataInputPatternStr2);

			Matcher matcher2 = pattern2.matcher(toExpr);
			boolean matchFound2 = matcher2.find();

			if (matchFound2) {
				String dataInputName = matcher2.group(1);
				for (DataInputModel dim : elementWithData.getDataInputs()) {
					if (dim.getName().equals(dataInputName)) {
						dataInputModel = dim;
					}
				}
			}
		}
		expressionDataInputModel.setDataInputModel(dataInputModel);
		expressionDataInputModel.setChildNodeSelector(childNodeSelector);
		// The target is added to the mapping even when neither pattern matched.
		dataMappingModel.getElements().add(expressionDataInputModel);
		return expressionDataInputModel;
	}

	/**
	 * Unlike the data input parser, both patterns here are anchored with ^ and $, so the whole
	 * text must be the reference. Returning null lets parseXpathExpression try literals next, but
	 * a name that fits a pattern and matches no data object throws.
	 */
	private static AbstractElementWithPosition parseGetDataObject(String fromExpr, TExpression fromExpression, DataMappingModel dataMappingModel, Bpmn2DesignerContext context, int position) throws TransformationException {
		
		DataObjectModel dataObjectModel = null;
		
		String childNodeSelector = null;
		
		String dataObjectPatternStr = "^getDataObject\\(\"(.*)\"\\)/(.*)$";
		Pattern pattern = Pattern.compile(dataObjectPatternStr);

		// searching in the input 
		Matcher matcher = pattern.matcher(fromExpr);
		boolean matchFound = matcher.find();
 
		if (matchFound) {
			String dataObjectName = matcher.group(1);
			String childPath = matcher.group(2);
		    
			// Prefix resolution works as for data inputs: ns:total with ns bound to N becomes
			// {N}total.
			String[] prefixAndLocalName = childPath.split(":");
			if (prefixAndLocalName.length == 2) {
				String prefix = prefixAndLocalName[0];
				String namespace = fromExpression.getOtherAttributes().get(new QName("http://www.w3.org/2000/xmlns/", prefix));
				childNodeSelector = "{" + namespace + "}" + prefixAndLocalName[1];
			}
			else {
				childNodeSelector = childPath;
			}
			
			dataObjectModel = getDataObject(context, dataObjectName);
			if (dataObjectModel == null) {
				throw new TransformationException("No dataObject '" + dataObjectName + "' found in expression " + fromExpr);
			}
			
			ExpressionDataObjectModel expressionDataObjectModel = new ExpressionDataObjectModel();
			expressionDataObjectModel.setDataObjectModel(dataObjectModel);
			expressionDataObjectModel.setChildNodeSelector(childNodeSelector);
			dataMappingModel.getElements().add(expressionDataObjectModel);
			return expressionDataObjectModel;
		}
		else {
			String dataObjectPatternStr2 = "^getDataObject\\(\"(.*)\"\\)$";
			Pattern pattern2 = Pattern.compile(dataObjectPatternStr2);

			// searching in the input 
			Matcher matcher2 = pattern2.matcher(fromExpr);
			boolean matchFound2 = matcher2.find();
 
			if (matchFound2) {
				String dataObjectName = matcher2.group(1);
				
				dataObjectModel = getDataObject(context, dataObjectName);
				if (dataObjectModel == null) {
					throw new TransformationException("No dataObject '" + dataObjectName + "' found in expression " + fromExpr);
				}
				
				ExpressionDataObjectModel expressionDataObjectModel = new ExpressionDataObjectModel();
				expressionDataObjectModel.setDataObjectModel(dataObjectModel);
				// childNodeSelector is still null here, so the whole data object is referenced.
				expressionDataObjectModel.setChildNodeSelector(childNodeSelector);
				dataMappingModel.getElements().add(expressionDataObjectModel);
				return expressionDataObjectModel;
			}
		}
		
		return null;
	}

	
	/**
	 * Searches only root elements whose declared JAXB type is exactly TProcess, and takes the
	 * first data object with the requested name. It converts that object through
	 * ElementTransformer, then reads its model back from the context's models map keyed by the
	 * JAXB object, so the conversion has to come before the lookup.
	 */
	private static DataObjectModel getDataObject(Bpmn2DesignerContext context,
			String dataObjectName) throws TransformationException {
		for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
			if (rootElement.getDeclaredType().equals(TProcess.class)) {
				TProcess tProcess = (TProcess) rootElement.getValue();
				for (JAXBElement<? extends TFlowElement> flowElement : tProcess.getFlowElements()) {
					if (flowElement.getValue() instanceof TDataObject) {
						TDataObject dataObject = (TDataObject)flowElement.getValue();
						if (dataObject.getName().equals(dataObjectName)) {
							ElementTransformer.bpmnToModel(dataObject, context);
							return (DataObjectModel)context.getModelsMap().get(dataObject);
						}
					}
				}				
			}
	    }
		// Null when no process declares the name; parseGetDataObject turns that into a
		// TransformationException.
		return null;
	}


	/**
	 * The checks run from the most to the least specific form. A quoted date-time also fits the
	 * string pattern, so it is tested first to get the dateTime type.
	 */
	private static AbstractElementWithPosition parseLiteral(String fromExpr, TExpression fromExpression, DataMappingModel dataMappingModel, Bpmn2DesignerContext context, int position) throws TransformationException {
		
		LiteralModel literalModel = new LiteralModel();
		XSDSimpleType literalType = new XSDSimpleType();
		literalModel.setType(literalType);
		dataMappingModel.getElements().add(literalModel);

		// check if it's a dateTime
		Matcher literalDateMatcher = Pattern.compile("^\"(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})\"$").matcher(fromExpr);
		if (literalDateMatcher.find()) {
			String literalValue = literalDateMatcher.group(1);
			literalType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
			literalModel.setValue(literalValue);
			return literalModel;
		}
		
		// check if it's a String
		Matcher literalStringMatcher = Pattern.compile("^\"(.*)\"$").matcher(fromExpr);
		if (literalStringMatcher.find()) {
			String literalValue = literalStringMatcher.group(1);
			literalType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "string"));
			literalModel.setValue(literalValue);
			return literalModel;
		}
		
		// check if it's a number
		Matcher literalNumberMatcher = Pattern.compile("^(-?\\d+\\.?\\d*|-?\\.\\d+)$").matcher(fromExpr);
		if (literalNumberMatcher.find()) {
			String literalValue = literalNumberMatcher.group(1);
			literalType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "decimal"));
			literalModel.setValue(literalValue);
			return literalModel;
		}

		// check if it's true()
		Matcher literalTrueMatcher = Pattern.compile("^true\\(\\)$").matcher(fromExpr);
		if (literalTrueMatcher.find()) {
			literalType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
			literalModel.setValue("true");
			return literalModel;
		}

		// check if it's false()
		Matcher literalFalseMatcher = Pattern.compile("^false\\(\\)$").matcher(fromExpr);
		if (literalFalseMatcher.find()) {
			literalType.setQName(new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
			literalModel.setValue("false");
			return literalModel;
		}

		// Null tells parseXpathExpression that this parser did not recognise the text.
		return null;
	}
	
	/**
	 * Counts the non-overlapping regex matches of pattern in input; the quote pattern on "a"
	 * counts 2.
	 */
	private static int countStringOccurrences(CharSequence input, String pattern) {
		int result = 0;
		// The pattern is a regular expression, so "(" would be passed as "\\(".
		Matcher stringMatcher = Pattern.compile(pattern).matcher(input);
		
		while (stringMatcher.find()) {
			result++;
		}
		
		return result;
	}
	
	/**
	 * Rejects a split that falls inside a quoted string or inside parentheses. For example,
	 * "\"a+b\"" splits at "+" into "\"a" and "b\"", each holding one quote, so that split is
	 * skipped. Quotes are counted; parentheses must close in order.
	 */
	private static boolean areOperandsValid(String op1Value, String op2Value) {
		// check that the first operand does not contain any unbalanced "
		return (!op1Value.contains("\"") || countStringOccurrences(op1Value, "\"") % 2 == 0) &&
				// check that the second operand does not contain any unbalanced "
				(!op2Value.contains("\"") || countStringOccurrences(op2Value, "\"") % 2 == 0) &&
				// check the parentheses
				areParenthesesBalanced(op1Value) && areParenthesesBalanced(op2Value);
	}

	/**
	 * True when every ")" closes an earlier "(" and every "(" is closed, so "a) + (b" is not.
	 */
	private static boolean areParenthesesBalanced(String value) {
		int depth = 0;
		for (char c : value.toCharArray()) {
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth < 0) {
				return false;
			}
		}
		return depth == 0;
	}

	/**
	 * Splits expr around the last match of the operator pattern that leaves two valid operands,
	 * so "1 + (2 + 3)" splits at its first "+" and "1 - 2 - 3" at its second "-". Returns null
	 * when no match does.
	 */
	private static String[] splitOperands(String expr, String operatorPattern) {
		String[] operands = null;
		Matcher operatorMatcher = Pattern.compile(operatorPattern).matcher(expr);
		// Every match is checked, and a later valid one replaces an earlier one. Taking the last
		// makes operators of equal rank group to the left, so 1 - 2 - 3 becomes (1 - 2) - 3.
		while (operatorMatcher.find()) {
			String op1Value = expr.substring(0, operatorMatcher.start());
			String op2Value = expr.substring(operatorMatcher.end());
			// Empty sides are rejected, so an operator at either end of the text, as in +3, is not
			// a split point.
			if (!op1Value.isEmpty() && !op2Value.isEmpty() && areOperandsValid(op1Value, op2Value)) {
				operands = new String[] {op1Value, op2Value};
			}
		}
		return operands;
	}

	private static AbstractElementWithPosition parseOperation(String fromExpr, TExpression fromExpression, DataMappingModel dataMappingModel, Bpmn2DesignerContext context, int position) throws TransformationException {
		// Each operator is tried with splitOperands, but the operationType == null guards keep
		// only the first one, in the order below, that finds a split.
		String op1Value = null;
		String op2Value = null;
		OperationType operationType = null;
		
		// parse concatenate
		Matcher concatMatcher = Pattern.compile("^concat\\((.+)\\)$").matcher(fromExpr);
		String[] concatOperands = concatMatcher.find() ? splitOperands(concatMatcher.group(1), ",") : null;
		if (operationType == null && concatOperands != null) {
			op1Value = concatOperands[0];
			op2Value = concatOperands[1];
			operationType = OperationType.CONCATENATE;
		}

		// The operators are tried from the loosest binding to the tightest, as XPath groups them,
		// so "1 + 2 > 3" compares a sum and "2 * 3 - 1" subtracts from a product.

		// parse OR
		String[] orOperands = splitOperands(fromExpr, " or ");
		if (operationType == null && orOperands != null) {
			op1Value = orOperands[0];
			op2Value = orOperands[1];
			operationType = OperationType.OR;
		}
		
		// parse AND
		String[] andOperands = splitOperands(fromExpr, " and ");
		if (operationType == null && andOperands != null) {
			op1Value = andOperands[0];
			op2Value = andOperands[1];
			operationType = OperationType.AND;
		}
		
		// parse not equals
		String[] neOperands = splitOperands(fromExpr, "!=");
		if (operationType == null && neOperands != null) {
			op1Value = neOperands[0];
			op2Value = neOperands[1];
			operationType = OperationType.NOT_EQUALS;
		}
		
		// parse equals, but not the "=" of "!=", ">=" or "<="
		String[] eOperands = splitOperands(fromExpr, "(?<![!<>])=");
		if (operationType == null && eOperands != null) {
			op1Value = eOperands[0];
			op2Value = eOperands[1];
			operationType = OperationType.EQUALS;
		}
		
		// parse is greater or equals
		String[] getOperands = splitOperands(fromExpr, ">=");
		if (operationType == null && getOperands != null) {
			op1Value = getOperands[0];
			op2Value = getOperands[1];
			operationType = OperationType.IS_GREATER_OR_EQUALS;
		}
		
		// parse is greater than
		String[] gtOperands = splitOperands(fromExpr, ">");
		if (operationType == null && gtOperands != null) {
			op1Value = gtOperands[0];
			op2Value = gtOperands[1];
			operationType = OperationType.IS_GREATER_THAN;
		}
		
		// parse is less or equals
		String[] letOperands = splitOperands(fromExpr, "<=");
		if (operationType == null && letOperands != null) {
			op1Value = letOperands[0];
			op2Value = letOperands[1];
			operationType = OperationType.IS_LESS_OR_EQUALS;
		}
		
		// parse is less than
		String[] ltOperands = splitOperands(fromExpr, "<");
		if (operationType == null && ltOperands != null) {
			op1Value = ltOperands[0];
			op2Value = ltOperands[1];
			operationType = OperationType.IS_LESS_THAN;
		}

		// parse add, before subtract, so that "1 - 2 + 3" adds 3 to a difference
		String[] addOperands = splitOperands(fromExpr, "\\+");
		if (operationType == null && addOperands != null) {
			op1Value = addOperands[0];
			op2Value = addOperands[1];
			operationType = OperationType.ADD;
		}

		// parse subtract; without spaces, "-" belongs to a name such as "ns:unit-price" or to a
		// negative number
		String[] subOperands = splitOperands(fromExpr, " - ");
		if (operationType == null && subOperands != null) {
			op1Value = subOperands[0];
			op2Value = subOperands[1];
			operationType = OperationType.SUBTRACT;
		}

		// parse multiply, before divide, so that "6 div 2 * 3" multiplies a quotient
		String[] multOperands = splitOperands(fromExpr, "\\*");
		if (operationType == null && multOperands != null) {
			op1Value = multOperands[0];
			op2Value = multOperands[1];
			operationType = OperationType.MULTIPLY;
		}

		// parse divide
		String[] divOperands = splitOperands(fromExpr, " div ");
		if (operationType == null && divOperands != null) {
			op1Value = divOperands[0];
			op2Value = divOperands[1];
			operationType = OperationType.DIVIDE;
		}
		
		if (operationType != null) {
			// Both operands go back through parseXpathExpression, so each may itself be an
			// operation, a reference or a literal; either failing aborts with a message naming the
			// operand.
			AbstractElementWithPosition op1Element = parseXpathExpression(op1Value, fromExpression, dataMappingModel, context, position);
			if (op1Element == null) {
				throw new TransformationException("Invalid first operand in operation " + operationType + ": " + op1Value);
			}
			
			// The second operand gets position + 2, so an operation nested under it starts 100
			// lower than one nested under the first.
			AbstractElementWithPosition op2Element = parseXpathExpression(op2Value, fromExpression, dataMappingModel, context, position + 2);
			if (op2Element == null) {
				throw new TransformationException("Invalid second operand in operation " + operationType + ": " + op2Value);
			}
			
			ExpressionOperationModel operationModel = new ExpressionOperationModel();
			operationModel.setType(operationType);
			// Placement before layout only: position 1 gives Y 100. generateLayout later
			// overwrites X and Y of every node that feeds a target.
			operationModel.setX(250);
			operationModel.setY(50 * (position + 1));
			
			dataMappingModel.getElements().add(operationModel);
			
			// The first operand's flow is added before the second's, and generateLayout follows
			// incoming flows in list order, so the first operand is drawn above the second.
			FlowModel flowModel1 = new FlowModel();
			flowModel1.setSourceElement(op1Element);
			op1Element.getOutgoingFlows().add(flowModel1);
			flowModel1.setTargetElement(operationModel);
			operationModel.getIncomingFlows().add(flowModel1);
			dataMappingModel.getElements().add(flowModel1);

			FlowModel flowModel2 = new FlowModel();
			flowModel2.setSourceElement(op2Element);
			op2Element.getOutgoingFlows().add(flowModel2);
			flowModel2.setTargetElement(operationModel);
			operationModel.getIncomingFlows().add(flowModel2);
			dataMappingModel.getElements().add(flowModel2);
			
			return operationModel;
		}
		
		return null;
	}

	/**
	 * Public entry for a source expression. With no text content, the empty string reaches
	 * parseXpathExpression, matches no parser and yields null.
	 */
	public static AbstractElementWithPosition getFromExpressionModel(
			TExpression fromExpression, DataMappingModel dataMappingModel, Bpmn2DesignerContext context, int position) throws TransformationException {
		
		String fromExpr = "";
		for (Object content : fromExpression.getContent()) {
			if (content instanceof String && !"".equals(content)) {
				fromExpr = (String)content;
			}
		}
		
		return parseXpathExpression(fromExpr, fromExpression, dataMappingModel, context, position);
	}

	private static AbstractElementWithPosition parseXpathExpression(String fromExpr,
			TExpression fromExpression, DataMappingModel dataMappingModel, Bpmn2DesignerContext context, int position) throws TransformationException {
		
		// Trimming first lets the parenthesis check and the anchored patterns see the real edges
		// of the text.
		fromExpr = fromExpr.trim();
		// Strips one pair of enclosing parentheses, so "(1+2)" is parsed as "1+2", but leaves
		// "(1+2)*(3+4)", whose first "(" closes before its end.
		if (fromExpr.startsWith("(") && fromExpr.endsWith(")")
				&& areParenthesesBalanced(fromExpr.substring(1, fromExpr.length() - 1))) {
			fromExpr = fromExpr.substring(1, fromExpr.length() - 1);
			fromExpr = fromExpr.trim();
		}
		
		// Operations are tried before references and literals because those patterns would also
		// swallow an operation: "a" = "b" fits the quoted-string pattern as one string, and
		// getDataObject("d")/x + 1 fits the data object pattern with the child path x + 1.
		AbstractElementWithPosition result = parseOperation(fromExpr, fromExpression, dataMappingModel, context, position);
		if (result != null) {
			return result;
		}
		
		result = parseGetDataObject(fromExpr, fromExpression, dataMappingModel, context, position);
		if (result != null) {
			return result;
		}
		
		result = parseLiteral(fromExpr, fromExpression, dataMappingModel, context, position);
		if (result != null) {
			return result;
		}
		
		// The assignment loop and parseOperation turn this null into a TransformationException.
		return null;
	}
	

	/**
	 * Builds one DataMappingModel for all associations of the element, lays it out once every tree
	 * exists, and only then attaches it to the element.
	 */
	public static void bpmnToModel(
			List<DataInputAssociation> dataInputAssociations,
			AbstractBPMNElementWithData elementWithData,
			Bpmn2DesignerContext context) throws TransformationException {
		
		DataMappingModel dataMappingModel = new DataMappingModel();
		
		int position = 0;
		
		for (DataInputAssociation dataInputAssociation : dataInputAssociations) {
			// Incremented before the call, so the first association gets position 1.
			position++;
			bpmnToModel(dataInputAssociation, dataMappingModel, elementWithData, context, position);
		}
		
		generateLayout(dataMappingModel);
		
		elementWithData.setDataMappingModel(dataMappingModel);
	}


	/**
	 * Creates a DataInputModel for each JAXB data input, typed by the item definition named in the
	 * local part of itemSubjectRef, and links it back to the element. getToExpressionModel
	 * searches these models by name, so this has to run on the same element before bpmnToModel.
	 */
	public static void getDataInputModels(AbstractBPMNElementWithData elementWithData,
			List<DataInput> dataInputs, Bpmn2DesignerContext context) {
		for (DataInput dataInput : dataInputs) {
			DataInputModel dataInputModel = new DataInputModel();
			dataInputModel.setId(dataInput.getId());
			dataInputModel.setName(dataInput.getName());
			String itemDefinitionId = dataInput.getItemSubjectRef().getLocalPart();
			DataTypeModel dataTypeModel = ElementTransformer.getDataTypeModel(context, itemDefinitionId);
			dataInputModel.setType(dataTypeModel);
			dataInputModel.setElementModel(elementWithData);
			elementWithData.getDataInputs().add(dataInputModel);
		}		
	}

	/**
	 * Only targets are layout roots; the other nodes of each tree are reached through incoming
	 * flows from its target.
	 */
	public static void generateLayout(DataMappingModel dataMappingModel) {
		
		List<ExpressionDataInputModel> dataInputModels = new ArrayList<ExpressionDataInputModel>();
		for (AbstractElement element : dataMappingModel.getElements()) {
			if (element instanceof ExpressionDataInputModel) {
				dataInputModels.add((ExpressionDataInputModel)element);
			}
		}
		
		int yPosition = 20;
		
		for (ExpressionDataInputModel dataInputModel : dataInputModels) {
			// Each tree starts at X 20 and 60 below the lowest row of the previous tree; the first
			// starts at Y 20.
			yPosition = generateLayout(dataInputModel, 20, yPosition) + 60;
		}
	}

	/**
	 * Lays out the subtree feeding element and returns the lowest Y it used. Sources share the
	 * incoming xPos, so every leaf sits at that X and each parent sits 100 right of its rightmost
	 * source. Example: a target started at (20, 20) and fed by an operation on two literals puts
	 * the literals at (20, 20) and (20, 80), the operation at (120, 50) and the target at (220,
	 * 50), and returns 80.
	 */
	private static int generateLayout(AbstractElementWithPosition element, int xPos, int yPos) {
		int maxYPos = yPos;
		int maxXPos = xPos;
		if (!element.getIncomingFlows().isEmpty()) {
			for (FlowModel incomingFlow : element.getIncomingFlows()) {
				AbstractElementWithPosition incomingElement = incomingFlow.getSourceElement();
				// Each source subtree starts 60 below the lowest row of the subtree before it.
				maxYPos = generateLayout(incomingElement, xPos, maxYPos) + 60;
				maxXPos = Math.max(maxXPos, incomingElement.getX() + 100);
			}
			// Removes the 60 added after the last source, so maxYPos is the last row actually
			// used.
			maxYPos -= 60;
		}
		
		element.setX(maxXPos);
		// A leaf gets yPos itself; a parent is centred between its first and last source rows.
		element.setY((maxYPos + yPos) / 2);
		
		return maxYPos;
	}
	
}
