/*
 * Builds a JAXB BPMN Definitions tree from a designer ProcessModel and writes it to a file.
 * modelToBpmn seeds a Designer2BpmnContext with the Definitions, an executable TProcess and the
 * diagram plane, then fills them in a fixed order: interfaces and the process participant, pools,
 * data objects, then every element. writeBpmn marshals the result through a SAX filter that turns
 * namespace bindings stored as xmlns-namespace attributes into real xmlns declarations.
 * generateInterfaces reuses interfaces, operations and messages already present in the Definitions
 * instead of adding them again.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Import;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TMessage;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNDiagram;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNPlane;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public final class Designer2BpmnTransformer {

    /**
     * Throws TransformationException when the process id or WSDL namespace is null or empty, since
     * both feed the generated ids and QNames. The ids are derived from the process id, e.g. id p1
     * gives definitionp1, diagramp1 and planep1.
     */
    public static Definitions modelToBpmn(ProcessModel processModel) throws TransformationException {
        Designer2BpmnContext context = new Designer2BpmnContext();
        context.setProcessModel(processModel);
        if (processModel.getId() == null || processModel.getId().equals("")) {
            throw new TransformationException("BPMN conversion error: Process has no id.");
        }

        Definitions definitions = new Definitions();

        if (processModel.getWsdlNamespace() == null || processModel.getWsdlNamespace().equals("")) {
            throw new TransformationException("BPMN conversion error: Process has no namespace.");
        }

        definitions.setTargetNamespace(processModel.getWsdlNamespace());
        definitions.setId("definition" + processModel.getId());
        definitions.setName(processModel.getName());
        // Definitions and TProcess must be in the context before generateProcessInterfaces and the
        // element transformers run, because those add their output through the context.
        context.setDefinitions(definitions);

        context.setTProcess(new TProcess());
        context.getTProcess().setName(processModel.getName());
        context.getTProcess().setId(processModel.getId());
        context.getTProcess().setIsExecutable(true);
        definitions.getRootElements().add(context.getBpmnObjectFactory().createProcess(context.getTProcess()));

        BPMNDiagram diagram = new BPMNDiagram();
        diagram.setId("diagram" + processModel.getId());
        diagram.setName(processModel.getName() + "_Diagram");

        BPMNPlane plane = new BPMNPlane();
        plane.setId("plane" + processModel.getId());
        // The plane points at the process by the QName (target namespace, process id), the same
        // key a participant's processRef is matched on.
        plane.setBpmnElement(new QName(definitions.getTargetNamespace(), context.getTProcess().getId()));
        diagram.setBPMNPlane(plane);

        context.setBpmnPlane(plane);

        definitions.getBPMNDiagrams().add(diagram);

        // Interfaces and the participant come first, then pools. Data objects are declared up
        // front, so they exist even when no data mapping references them. Finally every element is
        // transformed, where ElementTransformer skips pools and anything already in the models
        // map.
        generateProcessInterfaces(processModel, context);

        for (AbstractElement element : processModel.getElements()) {
            if (element instanceof PoolModel) {
                PoolTransformer.modelToBpmn((PoolModel) element, context);
            }
        }

        for (DataObjectModel dataObject : processModel.getDataObjects().values()) {
            ElementTransformer.modelToBpmnDataObject(context, dataObject);
        }

        for (AbstractElement element : processModel.getElements()) {
            ElementTransformer.modelToBpmn(element, context);
        }

        return definitions;
    }

    /**
     * Writes the BPMN file of the process. The namespace declarations that expressions carry as
     * attributes in the xmlns namespace are written as xmlns declarations on their element.
     */
    public static void writeBpmn(ProcessModel processModel, File bpmnFile) throws TransformationException, IOException {
        Definitions definitions = modelToBpmn(processModel);
        // try-with-resources closes the file also when marshalling fails; an IOException from
        // opening or closing propagates unchanged.
        try (OutputStream output = new FileOutputStream(bpmnFile)) {
            // A TransformerHandler with no stylesheet is an identity transformer: it serializes
            // the SAX events it receives to the stream, indented.
            TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            handler.setResult(new StreamResult(output));
            // JAXB emits SAX events into the filter, which rewrites namespace attributes before
            // they reach the handler.
            JAXBContext.newInstance(Definitions.class).createMarshaller().marshal(definitions,
                    new NamespaceDeclarationFilter(handler));
        } catch (JAXBException | TransformerConfigurationException e) {
            // JAXB and transformer configuration failures are wrapped with the target file named
            // in the message.
            throw new TransformationException("BPMN conversion error: cannot write " + bpmnFile + ": " + e);
        }
    }

    /**
     * Writes attributes in the xmlns namespace as xmlns:prefix attributes of their element, even
     * where an ancestor binds the same prefix, unless JAXB declares that prefix on the same element,
     * and drops the prefix JAXB binds to that namespace for them.
     */
    private static final class NamespaceDeclarationFilter extends XMLFilterImpl {

        /**
         * Holds the prefixes JAXB declared through startPrefixMapping for the element about to
         * start. SAX sends those mappings before startElement, and the set is cleared after each
         * element, so one element's declarations never affect another's attributes.
         */
        private final Set<String> elementPrefixes = new HashSet<String>();

        /**
         * The filter has no parent reader; it serves only as the ContentHandler given to the
         * marshaller and forwards to handler.
         */
        NamespaceDeclarationFilter(ContentHandler handler) {
            setContentHandler(handler);
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // Namespaces in XML forbids declaring a prefix for the xmlns namespace, so the binding
            // JAXB makes for it is neither forwarded nor recorded.
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri)) {
                elementPrefixes.add(prefix);
                super.startPrefixMapping(prefix, uri);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            AttributesImpl keptAttributes = new AttributesImpl();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeQName = attributes.getQName(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attributes.getURI(i))) {
                    // If JAXB already declared p on this same element, the attribute is dropped so
                    // the element does not declare one prefix twice; a binding of p on an ancestor
                    // does not prevent it.
                    if (elementPrefixes.contains(attributes.getLocalName(i))) {
                        continue;
                    }
                    attributeQName = XMLConstants.XMLNS_ATTRIBUTE + ":" + attributes.getLocalName(i);
                }
                // All other attributes keep their URI, names, type and value.
                keptAttributes.addAttribute(attributes.getURI(i), attributes.getLocalName(i), attributeQName,
                        attributes.getType(i), attributes.getValue(i));
            }
            elementPrefixes.clear();
            super.startElement(uri, localName, qName, keptAttributes);
        }
    }

    /**
     * Ensures the Definitions hold a collaboration with a participant for this process and links
     * the process interfaces to it. It also adds a WSDL import in the process namespace located at
     * the process name plus .wsdl, e.g. Order.wsdl. Only a newly created participant gets a shape
     * from ShapeTransformer; its id is participant plus the process id.
     */
    protected static void generateProcessInterfaces(ProcessModel processModel, Designer2BpmnContext context)
            throws TransformationException {
        // The collaboration is created and added as a root element only when the context has none
        // yet.
        if (context.getCollaboration() == null) {
            TCollaboration collaboration = new TCollaboration();
            context.setCollaboration(collaboration);
            context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createCollaboration(collaboration));
        }

        TCollaboration collaboration = context.getCollaboration();

        Participant processParticipant = null;
        // The participant is matched by processRef; if several match, the last one is used.
        for (Participant participant : collaboration.getParticipants()) {
            if (new QName(context.getDefinitions().getTargetNamespace(), context.getTProcess().getId()).equals(participant
                    .getProcessRef())) {
                processParticipant = participant;
            }
        }
        if (processParticipant == null) {
            processParticipant = new Participant();
            processParticipant.setProcessRef(new QName(context.getDefinitions().getTargetNamespace(), context.getTProcess()
                    .getId()));
            processParticipant.setName(context.getTProcess().getName() + "Participant");
            processParticipant.setId("participant" + context.getTProcess().getId());
            collaboration.getParticipants().add(processParticipant);

            ShapeTransformer.modelToBpmn(processModel, processParticipant.getId(), context);
        }

        Collection<InterfaceModel> interfaces = processModel.getInterfaces().values();
        generateInterfaces(context, processParticipant, interfaces);

        Import bpmnImport = new Import();
        // The import type is the WSDL 1.1 namespace URI.
        bpmnImport.setImportType("http://schemas.xmlsoap.org/wsdl/");
        bpmnImport.setLocation(processModel.getName() + ".wsdl");
        bpmnImport.setNamespace(processModel.getWsdlNamespace());

        context.getDefinitions().getImports().add(bpmnImport);
    }

    /**
     * For each interface model, finds a TInterface of the same name among the root elements or
     * creates one with the model's id. It adds the interface QName to the participant's refs once
     * and merges operations by name. Messages are created only for in or out refs still unset,
     * with ids inMsg or outMsg plus the operation id, e.g. op1 gives inMsgop1.
     */
    public static void generateInterfaces(Designer2BpmnContext context, Participant participant,
            Collection<InterfaceModel> interfaces) {
        for (InterfaceModel interfaceModel : interfaces) {
            String interfaceName = interfaceModel.getName();

            TInterface tInterface = null;
            for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                // Root elements of other kinds are skipped; if several interfaces share the name,
                // the last one is used.
                if (rootElement.getValue() instanceof TInterface && ((TInterface) rootElement.getValue()).getName().equals(interfaceName)) {
                    tInterface = (TInterface) rootElement.getValue();
                }
            }

            if (tInterface == null) {
                tInterface = new TInterface();
                tInterface.setId(interfaceModel.getId());
                tInterface.setName(interfaceName);

                // The port type is optional; when present, its string form such as {ns}PortType is
                // parsed into the implementationRef QName.
                if (interfaceModel.getPortTypeQName() != null) {
                    tInterface.setImplementationRef(QName.valueOf(interfaceModel.getPortTypeQName()));
                }

                context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createInterface(tInterface));
            }

            // The ref uses the id of the interface found or created, so an existing interface
            // keeps its original id even if the model's id differs.
            QName interfaceQName = new QName(context.getDefinitions().getTargetNamespace(), tInterface.getId());
            if (!participant.getInterfaceReves().contains(interfaceQName)) {
                participant.getInterfaceReves().add(interfaceQName);
            }

            for (OperationModel operationModel : interfaceModel.getOperations().values()) {
                String operationName = operationModel.getName();
                Operation operation = null;
                for (Operation interfaceOperation : tInterface.getOperations()) {
                    if (interfaceOperation.getName().equals(operationName)) {
                        operation = interfaceOperation;
                    }
                }

                if (operation == null) {
                    operation = new Operation();
                    operation.setId(operationModel.getId());
                    operation.setName(operationName);

                    tInterface.getOperations().add(operation);
                }

                // The item definition for the message type is created on demand, then read back
                // from the data type map; its id becomes the message's itemRef. The message name
                // is the local part of the WSDL message QName.
                if (operation.getInMessageRef() == null) {
                    WSDLMessageModel wsdlMessageModel = operationModel.getInMessageType();

                    ElementTransformer.modelToBpmnItemDefinition(wsdlMessageModel, context);
                    TItemDefinition itemDefinition = context.getDataTypeMap().get(wsdlMessageModel);

                    TMessage message = new TMessage();
                    message.setName(wsdlMessageModel.getQName().getLocalPart());
                    message.setId("inMsg" + operationModel.getId());
                    message.setItemRef(new QName(context.getDefinitions().getTargetNamespace(), itemDefinition.getId()));
                    context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createMessage(message));

                    operation.setInMessageRef(new QName(context.getDefinitions().getTargetNamespace(), message.getId()));
                }

                // An operation without an out message type gets no out message; otherwise the out
                // message is built like the in message.
                if (operationModel.getOutMessageType() != null && operation.getOutMessageRef() == null) {
                    WSDLMessageModel wsdlMessageModel = operationModel.getOutMessageType();

                    ElementTransformer.modelToBpmnItemDefinition(wsdlMessageModel, context);
                    TItemDefinition itemDefinition = context.getDataTypeMap().get(wsdlMessageModel);

                    TMessage message = new TMessage();
                    message.setName(wsdlMessageModel.getQName().getLocalPart());
                    message.setId("outMsg" + operationModel.getId());
                    message.setItemRef(new QName(context.getDefinitions().getTargetNamespace(), itemDefinition.getId()));
                    context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createMessage(message));

                    operation.setOutMessageRef(new QName(context.getDefinitions().getTargetNamespace(), message.getId()));
                }
            }
        }
    }

}
