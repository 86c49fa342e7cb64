/*
 * Builds an in-memory designer model of an order process for the transformer tests, wiring every
 * link in both directions: a flow's source and target, and the outgoing and incoming lists of the
 * two nodes. Message, part, element and simple-type models all receive ids from one static
 * counter, so ids differ even when the same type name is used twice. The public helpers
 * mappingNode, literal and link also let other tests assemble data-mapping graphs. The order of
 * link calls sets each operation node's operand order, which the tests read back by incoming-flow
 * index.
 */
package org.ow2.orchestra.designer.models.transformers;

import javax.xml.namespace.QName;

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
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSimpleType;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;

/**
 * Builds the designer process the tests convert: a start event receiving "submit", a service task
 * calling the partner pool's "pay" with a mapping from the "order" data object, an exclusive
 * gateway with a conditioned flow to "approved" and a default flow to "rejected".
 */
public final class ProcessModels {

    /**
     * Target namespace of the process WSDL; message names, the "OrderType" sequence and its
     * elements are qualified with it, and the tests build their expected QNames from it.
     */
    public static final String NS = "http://example.com/order";

    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Incremented by each type() call and never reset, so ids keep growing across repeated
     * orderProcess calls in one JVM; on the first call the sequence type gets "typeOrderType1",
     * the decimal type of "amount" gets "typedecimal2" and the "amount" element gets
     * "typeamount3".
     */
    private static int typeCount;

    private ProcessModels() {
    }

    public static ProcessModel orderProcess() {
        ProcessModel process = new ProcessModel();
        process.setId("order");
        process.setName("Order");
        process.setWsdlNamespace(NS);
        // The process box spans 800 by 300 from the origin; the reader test expects width 800
        // back.
        position(process, 0, 0, 800, 300);

        // OrderRequest: a decimal part, a part of a named simple type, and an element part whose
        // type is a sequence.
        XSDSequenceType orderType = type(new XSDSequenceType(), NS, "OrderType");
        // Element order matters: the reader test takes index 0 of the sequence as "amount".
        orderType.getElements().add(element(NS, "amount", type(new XSDSimpleType(), XSD, "decimal")));
        orderType.getElements().add(element(NS, "customer", type(new XSDSimpleType(), XSD, "string")));
        // Parts are added in argument order (total, code, order), and the tests address them by
        // index; "code" uses a simple type in NS rather than an XML Schema built-in type, and
        // "order" is typed through an element instead of a type, with the other argument null.
        WSDLMessageModel request = message("OrderRequest", part("total", type(new XSDSimpleType(), XSD, "decimal"), null),
                part("code", type(new XSDSimpleType(), NS, "CodeType"), null), part("order", null, element(NS, "orderData",
                        orderType)));
        WSDLMessageModel response = message("OrderResponse", part("accepted", type(new XSDSimpleType(), XSD, "boolean"), null));
        WSDLMessageModel payment = message("PaymentRequest", part("amount", type(new XSDSimpleType(), XSD, "decimal"), null));

        OperationModel submit = operation("submit", request, response);
        process.getInterfaces().put("OrderInterface", anInterface("OrderInterface", submit));
        // "pay" has only an input message; its null output makes it a one-way operation.
        OperationModel pay = operation("pay", payment, null);
        PoolModel bank = new PoolModel();
        bank.setId("bank");
        bank.setName("Bank");
        // The pool lies below the process nodes at y 400, which the reader test checks.
        position(bank, 0, 400, 800, 100);
        // The process's WSDL describes the partner's interface too, without binding it.
        InterfaceModel bankInterface = anInterface("BankInterface", pay);
        bank.getInterfaces().put("BankInterface", bankInterface);
        // The same InterfaceModel instance sits in both maps, so both lookups of "pay" reach one
        // OperationModel; the reader test asserts the same sharing after a round trip.
        process.getInterfaces().put("BankInterface", bankInterface);
        process.getElements().add(bank);

        DataObjectModel order = new DataObjectModel();
        order.setId("orderData");
        order.setName("order");
        // The data object is typed by the whole request message, not by a single part, so mapping
        // selectors name a part such as total.
        order.setType(request);
        order.setProcessModel(process);
        // The map key is the data object's name "order", not its id "orderData"; the tests look it
        // up by that key.
        process.getDataObjects().put("order", order);

        EventModel start = node(new EventModel(), "start", 20);
        start.setKind(EventModel.Kind.START);
        // Registers the start event as the element that receives "submit", linking the operation
        // to its BPMN node.
        submit.getReceiveElements().add(start);
        TaskModel check = node(new TaskModel(), "check", 120);
        // The service task is registered as the receiver of the partner's "pay" operation.
        pay.getReceiveElements().add(check);
        GatewayModel gateway = node(new GatewayModel(), "decide", 260);
        gateway.setKind(GatewayModel.Kind.EXCLUSIVE);
        // Both end events are placed at x 400, y 100, 40 by 40, because node() fixes y and size.
        EventModel approved = node(new EventModel(), "approved", 400);
        approved.setKind(EventModel.Kind.END);
        EventModel rejected = node(new EventModel(), "rejected", 400);
        rejected.setKind(EventModel.Kind.END);
        process.getElements().add(start);
        process.getElements().add(check);
        process.getElements().add(gateway);
        process.getElements().add(approved);
        process.getElements().add(rejected);

        // amount = order/{NS}total + 5
        DataInputModel amount = new DataInputModel();
        amount.setId("checkAmount");
        amount.setName("amount");
        amount.setType(type(new XSDSimpleType(), XSD, "decimal"));
        // Sets the back-link from the input to its task; the input is then listed on the task
        // itself.
        amount.setElementModel(check);
        check.getDataInputs().add(amount);
        DataMappingModel mapping = new DataMappingModel();
        // Mapping graph: the data-object node and the literal each feed the ADD node, which feeds
        // the data input. The data object is linked first and the literal second, so they become
        // operands 0 and 1.
        ExpressionOperationModel add = mappingNode(mapping, new ExpressionOperationModel());
        add.setType(OperationType.ADD);
        link(mapping, dataObjectNode(mapping, order, "{" + NS + "}total"), add);
        // The literal "5" is typed xsd:decimal through literal(), which always uses the XML Schema
        // namespace.
        link(mapping, literal(mapping, "5", "decimal"), add);
        ExpressionDataInputModel target = mappingNode(mapping, new ExpressionDataInputModel());
        target.setDataInputModel(amount);
        link(mapping, add, target);
        check.setDataMappingModel(mapping);

        flow(process, "toCheck", start, check);
        flow(process, "toDecide", check, gateway);
        // condition: order/{NS}total > 100
        SequenceFlowModel toApproved = flow(process, "toApproved", gateway, approved);
        toApproved.setHasCondition(true);
        // The condition input gets only a name and a type, with no id, and is attached to the flow
        // rather than to a task.
        DataInputModel condition = new DataInputModel();
        condition.setName("condition");
        condition.setType(type(new XSDSimpleType(), XSD, "boolean"));
        toApproved.getDataInputs().add(condition);
        DataMappingModel conditionMapping = new DataMappingModel();
        ExpressionOperationModel greater = mappingNode(conditionMapping, new ExpressionOperationModel());
        greater.setType(OperationType.IS_GREATER_THAN);
        // Same operand order as the task mapping: the data object first, then the literal 100.
        link(conditionMapping, dataObjectNode(conditionMapping, order, "{" + NS + "}total"), greater);
        link(conditionMapping, literal(conditionMapping, "100", "decimal"), greater);
        ExpressionDataInputModel conditionTarget = mappingNode(conditionMapping, new ExpressionDataInputModel());
        conditionTarget.setDataInputModel(condition);
        link(conditionMapping, greater, conditionTarget);
        toApproved.setDataMappingModel(conditionMapping);
        // The default flow has no condition or mapping; only its default flag is set.
        flow(process, "toRejected", gateway, rejected).setIsDefault(true);
        return process;
    }

    /**
     * Returns the element it was given so calls can be chained or assigned inline.
     */
    private static <T extends AbstractElementWithPosition> T position(T element, int x, int y, int width, int height) {
        element.setX(x);
        element.setY(y);
        element.setWidth(width);
        element.setHeight(height);
        return element;
    }

    /**
     * Derives the name from the id, for example "start" becomes "startName", and places every node
     * at y 100 with size 40 by 40; only x varies.
     */
    private static <T extends AbstractBPMNElementWithPosition> T node(T node, String id, int x) {
        node.setId(id);
        node.setName(id + "Name");
        return position(node, x, 100, 40, 40);
    }

    /**
     * Adds the flow to the process elements as well, so the process ends up with ten elements: the
     * pool, five nodes and four sequence flows.
     */
    private static SequenceFlowModel flow(ProcessModel process, String id, AbstractBPMNElementWithPosition source,
            AbstractBPMNElementWithPosition target) {
        SequenceFlowModel flow = new SequenceFlowModel();
        flow.setId(id);
        flow.setName(id + "Name");
        flow.setSourceElement(source);
        flow.setTargetElement(target);
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        process.getElements().add(flow);
        return flow;
    }

    /**
     * Adds the node to the mapping's element list and returns it with its own type, so callers can
     * keep configuring it without a cast.
     */
    public static <T extends AbstractElementWithPosition> T mappingNode(DataMappingModel mapping, T node) {
        mapping.getElements().add(node);
        return node;
    }

    private static ExpressionDataObjectModel dataObjectNode(DataMappingModel mapping, DataObjectModel dataObject,
            String childNodeSelector) {
        ExpressionDataObjectModel node = mappingNode(mapping, new ExpressionDataObjectModel());
        node.setDataObjectModel(dataObject);
        node.setChildNodeSelector(childNodeSelector);
        return node;
    }

    /**
     * The type argument is a local name in the XML Schema namespace, for example "decimal" or
     * "string".
     */
    public static LiteralModel literal(DataMappingModel mapping, String value, String xsdType) {
        LiteralModel literal = mappingNode(mapping, new LiteralModel());
        literal.setValue(value);
        literal.setType(type(new XSDSimpleType(), XSD, xsdType));
        return literal;
    }

    /**
     * Appends to the target's incoming list, so the order of link calls on one target fixes its
     * operand order.
     */
    public static void link(DataMappingModel mapping, AbstractElementWithPosition source, AbstractElementWithPosition target) {
        FlowModel flow = new FlowModel();
        flow.setSourceElement(source);
        flow.setTargetElement(target);
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        mapping.getElements().add(flow);
    }

    /**
     * Builds the id from the local name plus the next counter value, for example "typedecimal2",
     * and sets the QName from the namespace and the local name.
     */
    private static <T extends DataTypeModel> T type(T type, String namespace, String name) {
        type.setId("type" + name + (++typeCount));
        type.setQName(new QName(namespace, name));
        return type;
    }

    /**
     * The element model goes through type() too, so it gets its own id and QName; its content type
     * is a separate model.
     */
    private static XSDElementModel element(String namespace, String name, XSDTypeModel elementType) {
        XSDElementModel element = type(new XSDElementModel(), namespace, name);
        element.setType(elementType);
        return element;
    }

    /**
     * A part carries either an XSD type or an XSD element; callers pass null for whichever one is
     * not used.
     */
    private static WSDLMessagePartModel part(String name, XSDTypeModel xsdType, XSDElementModel xsdElement) {
        WSDLMessagePartModel part = new WSDLMessagePartModel();
        part.setPartName(name);
        part.setXsdType(xsdType);
        part.setXsdElement(xsdElement);
        return part;
    }

    /**
     * The message's QName is always in NS; parts are kept in argument order.
     */
    private static WSDLMessageModel message(String name, WSDLMessagePartModel... parts) {
        WSDLMessageModel message = type(new WSDLMessageModel(), NS, name);
        for (WSDLMessagePartModel part : parts) {
            message.getParts().add(part);
        }
        return message;
    }

    /**
     * The id is the name plus "Op"; out may be null for a one-way operation.
     */
    private static OperationModel operation(String name, WSDLMessageModel in, WSDLMessageModel out) {
        OperationModel operation = new OperationModel();
        operation.setId(name + "Op");
        operation.setName(name);
        operation.setInMessageType(in);
        operation.setOutMessageType(out);
        return operation;
    }

    /**
     * Each interface holds exactly one operation, keyed by the operation's name; the tests look up
     * "submit" and "pay" that way.
     */
    private static InterfaceModel anInterface(String name, OperationModel operation) {
        InterfaceModel interfaceModel = new InterfaceModel();
        interfaceModel.setId(name + "Id");
        interfaceModel.setName(name);
        interfaceModel.getOperations().put(operation.getName(), operation);
        return interfaceModel;
    }
}
