/*
 * Every element the model holds is printed, and conditions and task assignments are printed by
 * matching each model element, by id, to its counterpart in a BPMN object tree rebuilt from the
 * model. The steps run in a fixed order: read the file named by the first argument, print the
 * process and its interfaces and data objects, index the rebuilt flow elements, walk the model's
 * elements, then write both files into the folder named by the second argument. printInterfaces,
 * at and xpath only format text, and process and pool lines share them.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.transformers.bpmn2designer.Bpmn2DesignerTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.Designer2BpmnTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TTask;

/**
 * Example: reads a BPMN 2.0 file (and the WSDL it imports) into the designer model, prints the
 * model, and writes it back as NAME.bpmn and NAME.wsdl into an output folder.
 * Usage: java -cp CLASSPATH examples/RoundTrip.java INPUT.bpmn OUTPUT_FOLDER
 */
public class RoundTrip {

    public static void main(String[] args) throws Exception {
        // Two arguments are required; with fewer, indexing args throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        ProcessModel process = Bpmn2DesignerTransformer.bpmnToModel(new File(args[0]));
        // The process's bounds are those of the shape of the participant whose processRef names
        // the process, because the reader registers the process model under that participant's id.
        System.out.println("process " + process.getId() + " '" + process.getName() + "' in " + process.getWsdlNamespace()
                + at(process));
        // With the empty indent, process interfaces print at two spaces, from printInterfaces' own
        // prefix; pool interfaces pass two more spaces.
        printInterfaces("", process.getInterfaces());
        for (DataObjectModel dataObject : process.getDataObjects().values()) {
            System.out.println("  data object " + dataObject.getName() + " : " + dataObject.getType().getQName());
        }

        // Conditions and task mappings are shown as the XPath the library writes for them.
        Map<String, TFlowElement> bpmnElements = new HashMap<String, TFlowElement>();
        // Only the first root element of the rebuilt definitions is used, and the cast requires it
        // to be a TProcess.
        TProcess tProcess = (TProcess) Designer2BpmnTransformer.modelToBpmn(process).getRootElements().get(0).getValue();
        // Keyed by id, so a later flow element with a duplicate id replaces the earlier one in the
        // map.
        for (JAXBElement<? extends TFlowElement> element : tProcess.getFlowElements()) {
            bpmnElements.put(element.getValue().getId(), element.getValue());
        }
        for (AbstractElement element : process.getElements()) {
            if (element instanceof PoolModel) {
                System.out.println("  pool " + element.getId() + " '" + element.getName() + "'" + at((PoolModel) element));
                printInterfaces("  ", ((PoolModel) element).getInterfaces());
            } else if (element instanceof SequenceFlowModel) {
                SequenceFlowModel flow = (SequenceFlowModel) element;
                // The condition comes from the rebuilt TSequenceFlow; a flow without one yields
                // null and gets no "if" suffix.
                TExpression condition = ((TSequenceFlow) bpmnElements.get(flow.getId())).getConditionExpression();
                System.out.println("  flow " + flow.getId() + ": " + flow.getSourceElement().getId() + " -> "
                        + flow.getTargetElement().getId() + (flow.isDefault() ? " (default)" : "")
                        + (condition == null ? "" : " if " + xpath(condition)));
            } else {
                // The enum constant name is joined with a suffix and lowercased below, so START
                // gives "start event" and EXCLUSIVE gives "exclusive gateway"; every other element
                // prints as "task".
                String kind = element instanceof EventModel ? ((EventModel) element).getKind() + " event"
                        : element instanceof GatewayModel ? ((GatewayModel) element).getKind() + " gateway" : "task";
                System.out.println("  " + kind.toLowerCase() + " " + element.getId() + " '" + element.getName() + "'"
                        + at((AbstractElementWithPosition) element));
                // instanceof is false for null, so elements absent from the rebuilt map, or
                // rebuilt as non-tasks, print no assignments.
                if (bpmnElements.get(element.getId()) instanceof TTask) {
                    for (DataInputAssociation association : ((TTask) bpmnElements.get(element.getId())).getDataInputAssociations()) {
                        for (Assignment assignment : association.getAssignments()) {
                            // Each assignment prints target first, e.g. "    out := in", each side
                            // formatted by xpath.
                            System.out.println("    " + xpath(assignment.getTo()) + " := " + xpath(assignment.getFrom()));
                        }
                    }
                }
            }
        }

        File outputFolder = new File(args[1]);
        // Creates the folder and any missing parents; an existing folder is left as is.
        outputFolder.mkdirs();
        // Both file names come from the process name, so a process named Order gives Order.bpmn
        // and Order.wsdl in the output folder.
        Designer2BpmnTransformer.writeBpmn(process, new File(outputFolder, process.getName() + ".bpmn"));
        WSDLGenerator.writeWsdl(process, new File(outputFolder, process.getName() + ".wsdl"));
        System.out.println("wrote " + new File(outputFolder, process.getName() + ".bpmn") + " and "
                + new File(outputFolder, process.getName() + ".wsdl"));
    }

    /**
     * Prints one line per interface and one per operation, in map order, e.g. "operation
     * op({urn:x}In) -> {urn:x}Out, received by t1 t2"; the output part is left out when there is
     * no output message, and the receiver part when no element receives the operation.
     */
    private static void printInterfaces(String indent, Map<String, InterfaceModel> interfaces) {
        for (InterfaceModel interfaceModel : interfaces.values()) {
            System.out.println(indent + "  interface " + interfaceModel.getName());
            for (OperationModel operation : interfaceModel.getOperations().values()) {
                StringBuilder receivers = new StringBuilder();
                for (AbstractBPMNElementWithPosition receiver : operation.getReceiveElements()) {
                    // Each id is added with a leading space, so "received by" needs no trailing
                    // space of its own.
                    receivers.append(' ').append(receiver.getId());
                }
                System.out.println(indent + "    operation " + operation.getName() + "(" + operation.getInMessageType().getQName()
                        + ")" + (operation.getOutMessageType() == null ? "" : " -> " + operation.getOutMessageType().getQName())
                        + (receivers.length() == 0 ? "" : ", received by" + receivers));
            }
        }
    }

    /**
     * Formats bounds as " at (x,y) size WxH"; x=10, y=20, width 100, height 80 gives " at (10,20)
     * size 100x80", and unset bounds print as zeros.
     */
    private static String at(AbstractElementWithPosition element) {
        return " at (" + element.getX() + "," + element.getY() + ") size " + element.getWidth() + "x" + element.getHeight();
    }

    /** The expression's text, with the namespaces its prefixes are bound to. */
    private static String xpath(TExpression expression) {
        // Only the first content item is shown; empty content gives an empty string.
        StringBuilder text = new StringBuilder(expression.getContent().isEmpty() ? "" : String.valueOf(expression.getContent().get(0)));
        for (Map.Entry<QName, String> declaration : expression.getOtherAttributes().entrySet()) {
            // Each other attribute is appended as " [local=value]", in the map's iteration order.
            text.append(" [").append(declaration.getKey().getLocalPart()).append('=').append(declaration.getValue()).append(']');
        }
        return text.toString();
    }
}
