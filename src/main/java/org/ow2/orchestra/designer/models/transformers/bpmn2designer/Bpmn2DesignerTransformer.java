/*
 * Builds a ProcessModel from a BPMN 2.0 file in ordered passes that share one
 * Bpmn2DesignerContext. The file is unmarshalled with JAXB and the first process is chosen, then
 * the WSDL imports and their inline schemas are loaded into the context before any interface or
 * flow element is converted with it. Collaboration participants become the process's own
 * interfaces or new pools; flow elements are indexed by QName and then each is converted by
 * ElementTransformer. Last, diagram shapes set bounds on the models registered under their ids.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Import;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TBaseElement;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TMessage;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNDiagram;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.di.DiagramElement;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Entry point that reads a BPMN 2.0 file, and the WSDL files it imports, into a ProcessModel.
 */
public final class Bpmn2DesignerTransformer {

    /**
     * Compared by exact string equality with an import's importType; imports of any other type are
     * skipped.
     */
    private static final String WSDL_IMPORT_TYPE = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Only static methods; no instances.
     */
    private Bpmn2DesignerTransformer() {
    }

    /**
     * Reads the first process of the file, the participants of its collaboration (the one whose
     * processRef is the process gives the process's interfaces, every other one a pool), its flow
     * elements, and the positions of its diagram shapes.
     */
    public static ProcessModel bpmnToModel(File bpmnFile) throws TransformationException {
        Definitions definitions = readDefinitions(bpmnFile);
        Bpmn2DesignerContext context = new Bpmn2DesignerContext();
        context.setDefinitions(definitions);

        TProcess process = null;
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            // The null check keeps the first TProcess in document order; later processes are
            // ignored.
            if (process == null && rootElement.getValue() instanceof TProcess) {
                process = (TProcess) rootElement.getValue();
            }
        }
        // A file without a process fails here, before any WSDL is read.
        if (process == null) {
            throw new TransformationException("BPMN conversion error: " + bpmnFile + " holds no process.");
        }

        // Runs before interfaces and flow elements are converted, so the context already holds
        // every WSDL definition and schema when they use it.
        readWsdlImports(bpmnFile, context);

        ProcessModel processModel = new ProcessModel();
        processModel.setId(process.getId());
        processModel.setName(process.getName());
        processModel.setWsdlNamespace(definitions.getTargetNamespace());
        context.setProcessModel(processModel);

        // Diagram shapes refer to participants and flow nodes by id.
        Map<String, AbstractElementWithPosition> positionedModels = new HashMap<String, AbstractElementWithPosition>();
        // Processes are matched by QName; with target namespace "urn:a" and process id "p1" the
        // key is {urn:a}p1, so a participant whose processRef has another namespace becomes a
        // pool.
        QName processQName = new QName(definitions.getTargetNamespace(), process.getId());
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            if (rootElement.getValue() instanceof TCollaboration) {
                for (Participant participant : ((TCollaboration) rootElement.getValue()).getParticipants()) {
                    // equals is false for a null processRef, so a participant without one becomes
                    // a pool.
                    if (processQName.equals(participant.getProcessRef())) {
                        bpmnToModelInterfaces(participant, processModel.getInterfaces(), context);
                        // The process's own participant is neither added to the element list nor
                        // put in the models map; its id is kept only so its shape can set the
                        // process's bounds.
                        positionedModels.put(participant.getId(), processModel);
                    } else {
                        PoolModel poolModel = new PoolModel();
                        poolModel.setId(participant.getId());
                        poolModel.setName(participant.getName());
                        bpmnToModelInterfaces(participant, poolModel.getInterfaces(), context);
                        // Pools enter the element list, in participant order, before any flow
                        // element is converted.
                        processModel.getElements().add(poolModel);
                        context.getModelsMap().put(participant, poolModel);
                        positionedModels.put(participant.getId(), poolModel);
                    }
                }
            }
        }

        // Every flow element is indexed before any is converted, so a conversion can find an
        // element that comes later in the list.
        for (JAXBElement<? extends TFlowElement> flowElement : process.getFlowElements()) {
            context.getFlowElementsMap().put(new QName(definitions.getTargetNamespace(), flowElement.getValue().getId()),
                    flowElement.getValue());
        }
        for (JAXBElement<? extends TFlowElement> flowElement : process.getFlowElements()) {
            ElementTransformer.bpmnToModel(flowElement.getValue(), context);
            // Only models that ElementTransformer put in the models map and that are positioned
            // get bounds; a sequence flow's FlowModel is not positioned, so it never does.
            AbstractElement model = context.getModelsMap().get(flowElement.getValue());
            if (model instanceof AbstractElementWithPosition) {
                positionedModels.put(flowElement.getValue().getId(), (AbstractElementWithPosition) model);
            }
        }

        for (BPMNDiagram diagram : definitions.getBPMNDiagrams()) {
            for (JAXBElement<? extends DiagramElement> diagramElement : diagram.getBPMNPlane().getDiagramElements()) {
                // Only shapes are read; edges and other diagram elements are skipped.
                if (diagramElement.getValue() instanceof BPMNShape) {
                    BPMNShape shape = (BPMNShape) diagramElement.getValue();
                    // Matched by the local part of bpmnElement alone; shapes with an unknown id or
                    // no bounds change nothing, and a later shape for the same id overwrites an
                    // earlier one.
                    AbstractElementWithPosition model = positionedModels.get(shape.getBpmnElement().getLocalPart());
                    if (model != null && shape.getBounds() != null) {
                        // The int cast truncates, so x = 120.7 becomes 120.
                        model.setX((int) shape.getBounds().getX());
                        model.setY((int) shape.getBounds().getY());
                        model.setWidth((int) shape.getBounds().getWidth());
                        model.setHeight((int) shape.getBounds().getHeight());
                    }
                }
            }
        }
        return processModel;
    }

    /**
     * Unmarshals with the xmlns declarations reported as attributes, so that expressions find
     * their prefixes in their other attributes.
     */
    private static Definitions readDefinitions(File bpmnFile) throws TransformationException {
        Object result;
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            parserFactory.setFeature("http://xml.org/sax/features/xmlns-uris", true);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // The input is given as a URI so the parser can resolve relative references against
            // the file's location.
            result = JAXBContext.newInstance(Definitions.class, ObjectFactory.class).createUnmarshaller()
                    .unmarshal(new SAXSource(reader, new InputSource(bpmnFile.toURI().toString())));
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            // The cause survives only as its toString in the message, since
            // TransformationException takes a message alone.
            throw new TransformationException("BPMN conversion error: cannot read " + bpmnFile + ": " + e);
        }
        // A result of any other type, such as a JAXBElement wrapper, is rejected.
        if (!(result instanceof Definitions)) {
            throw new TransformationException("BPMN conversion error: " + bpmnFile + " holds no BPMN definitions.");
        }
        return (Definitions) result;
    }

    /**
     * Reads each WSDL import, its location taken relative to the BPMN file, and adds its inline
     * schemas to the context's schema collection.
     */
    private static void readWsdlImports(File bpmnFile, Bpmn2DesignerContext context) throws TransformationException {
        for (Import bpmnImport : context.getDefinitions().getImports()) {
            if (WSDL_IMPORT_TYPE.equals(bpmnImport.getImportType())) {
                // Resolution is against the BPMN file's absolute URI: for /work/p.bpmn, "svc.wsdl"
                // gives file:/work/svc.wsdl, and an absolute location is left unchanged.
                String location = bpmnFile.getAbsoluteFile().toURI().resolve(bpmnImport.getLocation()).toString();
                Definition wsdlDefinition;
                try {
                    // The reader comes from the same factory WSDLGenerator uses.
                    WSDLReader wsdlReader = WSDLGenerator.getWsdlFactory().newWSDLReader();
                    // In WSDL4J this feature off stops the reader printing progress messages.
                    wsdlReader.setFeature("javax.wsdl.verbose", false);
                    wsdlDefinition = wsdlReader.readWSDL(location);
                } catch (WSDLException e) {
                    throw new TransformationException("BPMN conversion error: cannot read WSDL " + location + ": " + e);
                }
                // Keyed by resolved location, so importing one location twice keeps the last
                // definition read.
                context.getWsdlDefinitions().put(location, wsdlDefinition);
                // A WSDL without a types section has null types and adds no schema.
                if (wsdlDefinition.getTypes() != null) {
                    for (Object extensibilityElement : wsdlDefinition.getTypes().getExtensibilityElements()) {
                        if (extensibilityElement instanceof Schema) {
                            // Only inline Schema extensibility elements are added, each read from
                            // its DOM element.
                            context.getXmlSchemaCollection().read(((Schema) extensibilityElement).getElement());
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts an InterfaceModel for each interface ref of the participant in the map, keyed by name.
     * An interface shared by several participants gives one model.
     */
    private static void bpmnToModelInterfaces(Participant participant, Map<String, InterfaceModel> interfaces,
            Bpmn2DesignerContext context) throws TransformationException {
        for (QName interfaceRef : participant.getInterfaceReves()) {
            TInterface tInterface = (TInterface) getRootElement(context, interfaceRef);
            // The models map serves as a cache keyed by the TInterface object, so an interface
            // named by several participants is built once and the same model is put in each map.
            InterfaceModel interfaceModel = (InterfaceModel) context.getModelsMap().get(tInterface);
            if (interfaceModel == null) {
                interfaceModel = new InterfaceModel();
                interfaceModel.setId(tInterface.getId());
                interfaceModel.setName(tInterface.getName());
                if (tInterface.getImplementationRef() != null) {
                    // QName.toString gives "{namespace}local", the form InterfaceModel expects; an
                    // empty namespace gives "local" alone.
                    interfaceModel.setPortTypeQName(tInterface.getImplementationRef().toString());
                }
                for (Operation operation : tInterface.getOperations()) {
                    OperationModel operationModel = new OperationModel();
                    operationModel.setId(operation.getId());
                    operationModel.setName(operation.getName());
                    // An operation without an out message ref gets a null output message, through
                    // getMessageType.
                    operationModel.setInMessageType(getMessageType(context, operation.getInMessageRef()));
                    operationModel.setOutMessageType(getMessageType(context, operation.getOutMessageRef()));
                    // Keyed by name, so of two operations with the same name only the later stays.
                    interfaceModel.getOperations().put(operationModel.getName(), operationModel);
                }
                context.getModelsMap().put(tInterface, interfaceModel);
            }
            // Keyed by name, so a second interface with the same name replaces the first in this
            // map.
            interfaces.put(interfaceModel.getName(), interfaceModel);
        }
    }

    /**
     * Resolves a message ref through its message's item definition; a null ref gives null.
     */
    private static WSDLMessageModel getMessageType(Bpmn2DesignerContext context, QName messageRef)
            throws TransformationException {
        if (messageRef == null) {
            return null;
        }
        // The ref is resolved by local part alone; the cast requires the root element to be a
        // TMessage.
        TMessage message = (TMessage) getRootElement(context, messageRef);
        DataTypeModel dataTypeModel = ElementTransformer.getDataTypeModel(context, message.getItemRef().getLocalPart());
        // Both a missing data type and one of another kind end here with an exception.
        if (!(dataTypeModel instanceof WSDLMessageModel)) {
            throw new TransformationException("BPMN conversion error: message " + message.getId()
                    + " is not a message of the imported WSDL.");
        }
        return (WSDLMessageModel) dataTypeModel;
    }

    /**
     * Searches the root elements linearly and returns the first whose id equals the ref's local
     * part, whatever the ref's namespace; callers cast the result to the type they need.
     */
    private static TBaseElement getRootElement(Bpmn2DesignerContext context, QName ref) throws TransformationException {
        for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
            if (ref.getLocalPart().equals(rootElement.getValue().getId())) {
                return rootElement.getValue();
            }
        }
        // A ref to no root element throws rather than returning null, so callers need no null
        // check.
        throw new TransformationException("BPMN conversion error: no root element " + ref.getLocalPart() + ".");
    }
}
