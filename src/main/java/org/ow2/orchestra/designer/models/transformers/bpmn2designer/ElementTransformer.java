/*
 * Converts JAXB-bound BPMN flow elements into designer model objects and resolves the data types
 * that data objects point to. bpmnToModel is the entry point. It skips any element already
 * recorded in the context's models map and hands gateways, sequence flows, events and tasks to
 * their own transformers; data objects are built here. It then links a flow node to the models of
 * its incoming and outgoing sequence flows, converting those on demand. Type resolution follows a
 * data object's item definition to its structure QName and searches WSDL messages, then global XML
 * Schema elements, then schema types, and caches top-level results by QName in the context's data
 * type map.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDSimpleType;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TTask;
import org.ow2.orchestra.util.Misc;

public final class ElementTransformer {
    
    private ElementTransformer() {
    }
    
    public static void bpmnToModel(TFlowElement element, 
            Bpmn2DesignerContext context) throws TransformationException {
        // The models map doubles as the visited set. SequenceFlowTransformer registers a flow
        // before converting its ends, so a walk from a node back through that flow stops here
        // instead of recursing.
        if (!context.getModelsMap().containsKey(element)) {
            if (element instanceof TGateway) {
                TGateway tGateway = (TGateway) element;
                GatewayTransformer.bpmnToModel(tGateway, context);
            } else if (element instanceof TSequenceFlow) {
                TSequenceFlow tSequenceFlow = (TSequenceFlow) element;
                SequenceFlowTransformer.bpmnToModel(tSequenceFlow, context);
            } else if (element instanceof TEvent) {
                TEvent tEvent = (TEvent) element;
                EventTransformer.bpmnToModel(tEvent, context);
            } else if (element instanceof TTask) {
                TTask tTask = (TTask) element;
                TaskTransformer.bpmnToModel(tTask, context);
            } else if (element instanceof TDataObject) {
                // Data objects are the only kind of element whose model is built in this class.
                bpmnToModelDataObjects((TDataObject) element, context);
            }
            // This runs after the type-specific transformer so the node's model is already in the
            // map. For a flow node kind with no branch above, no model is found and the wiring
            // does nothing.
            if (element instanceof TFlowNode) {
                bpmnToModelIncomingOutgoingSequenceFlows((TFlowNode) element, context);
            }
        }
    }
    
    /**
     * Looks up the node's model in the models map. If it is a positioned BPMN element, the model
     * of every referenced sequence flow is appended to its incoming or outgoing list, and each
     * flow is converted first. Each QName is resolved through the flow elements map. A reference
     * that does not end up as a SequenceFlowModel aborts the whole conversion with a
     * TransformationException.
     */
    public static void bpmnToModelIncomingOutgoingSequenceFlows(TFlowNode bpmnElement, 
            Bpmn2DesignerContext context) throws TransformationException {
        AbstractElement contextElement = context.getModelsMap().get(bpmnElement);
        if (contextElement instanceof AbstractBPMNElementWithPosition) {
            AbstractBPMNElementWithPosition modelElement = 
                (AbstractBPMNElementWithPosition) contextElement;
            List<QName> incomingSequenceFlowRefs = bpmnElement.getIncomings();
            if (incomingSequenceFlowRefs != null) {
                for (QName incomingSequenceFlowRef : incomingSequenceFlowRefs) {
                    TFlowElement incomingElement = 
                        context.getFlowElementsMap().get(incomingSequenceFlowRef);
                    // Converting the flow also converts its source and target, so this call can
                    // reach far beyond the flow itself. If the flow is already in the models map,
                    // the call returns at once.
                    bpmnToModel(incomingElement, context);
                    AbstractElement abstractElement = 
                        context.getModelsMap().get(incomingElement);
                    if (abstractElement instanceof SequenceFlowModel) {
                        modelElement.getIncomingFlows().add((SequenceFlowModel) abstractElement);
                    } else {
                        throw new TransformationException("BPMN conversion error: incoming element "
                                + incomingSequenceFlowRef + " of " + bpmnElement.getId()
                                + " does not reference a valid SequenceFlow.");
                    }
                }
            }
            // The same steps as for incoming flows, filling the outgoing list instead.
            List<QName> outgoingSequenceFlowRefs = bpmnElement.getOutgoings();
            if (outgoingSequenceFlowRefs != null) {
                for (QName outgoingSequenceFlowRef : outgoingSequenceFlowRefs) {
                    TFlowElement outgoingElement = 
                        context.getFlowElementsMap().get(outgoingSequenceFlowRef);
                    bpmnToModel(outgoingElement, context);
                    AbstractElement abstractElement = 
                       context.getModelsMap().get(outgoingElement);
                    if (abstractElement instanceof SequenceFlowModel) {
                        modelElement.getOutgoingFlows().add((SequenceFlowModel) abstractElement);
                    } else {
                        throw new TransformationException("BPMN conversion error: outgoing element "
                                + outgoingSequenceFlowRef + " of " + bpmnElement.getId()
                                + " does not reference a valid SequenceFlow.");
                    }
                }
            }
        }
    }

    /**
     * Builds a DataObjectModel only once per data object. A missing itemSubjectRef is an error.
     * Otherwise the ref's local part is taken as the id of an item definition, whose resolved type
     * becomes the model's type, or null when no item definition has that id.
     */
    public static void bpmnToModelDataObjects(TDataObject dataObject, 
            Bpmn2DesignerContext context) throws TransformationException {
        if (!context.getModelsMap().containsKey(dataObject)) {
            DataObjectModel dataObjectModel = new DataObjectModel();
            dataObjectModel.setId(dataObject.getId());
            dataObjectModel.setName(dataObject.getName());
            if (dataObject.getItemSubjectRef() == null) {
                throw new TransformationException("No datatype defined for dataObject " +
                        dataObject.getName());
            }
            String itemDefinitionId = dataObject.getItemSubjectRef().getLocalPart();
            dataObjectModel.setType(getDataTypeModel(context, itemDefinitionId));
            dataObjectModel.setProcessModel(context.getProcessModel());
            // Data objects are keyed by name in the process model. Two data objects with the same
            // name leave only the later one there, although both stay in the models map.
            context.getProcessModel().getDataObjects().put(dataObjectModel.getName(), dataObjectModel);
            context.getModelsMap().put(dataObject, dataObjectModel);
        }
    }
    
    /**
     * Scans the definitions' root elements for the item definition whose id equals
     * itemDefinitionId and resolves its structureRef. The first match wins, and null means no item
     * definition has that id. Example: itemSubjectRef tns:itemA gives the id itemA, which is
     * compared with each TItemDefinition's id.
     */
    public static DataTypeModel getDataTypeModel(Bpmn2DesignerContext context, 
            String itemDefinitionId) {
        for (JAXBElement<? extends TRootElement> rootElement : 
            context.getDefinitions().getRootElements()) {
            if (rootElement.getValue() instanceof TItemDefinition) {
                if (rootElement.getValue().getId().equals(itemDefinitionId)) {
                    QName structureQName = ((TItemDefinition) 
                            rootElement.getValue()).getStructureRef();
                    return getDataTypeModel(context, structureQName);
                }
            }
        }
        return null;
    }
    
    private static DataTypeModel getDataTypeModel(Bpmn2DesignerContext context, 
            QName structureQName) {
        // WSDL messages are searched first, across every loaded WSDL definition, and the first
        // definition that declares the QName wins.
        for (Definition wsdlDefinition : context.getWsdlDefinitions().values()) {
            Message wsdlMessage = wsdlDefinition.getMessage(structureQName);
            if (wsdlMessage != null) {
                // A message model is built once per QName and reused afterwards, so every data
                // object typed by the same message shares one WSDLMessageModel.
                if (!context.getDataTypeModelMap().containsKey(structureQName)) {
                    WSDLMessageModel wsdlMessageModel = new WSDLMessageModel();
                    wsdlMessageModel.setQName(structureQName);
                    // The message gets a generated id because the WSDL gives it none.
                    wsdlMessageModel.setId(Misc.getUniqueId("_"));
                    // The parts are filled in before the model is cached.
                    getWSDLMessagePartModel(context, wsdlMessageModel, wsdlMessage);
                    context.getDataTypeModelMap().put(structureQName, wsdlMessageModel);
                }
                return context.getDataTypeModelMap().get(structureQName);
            }
        }
        XmlSchemaElement xmlSchemaElement = context.getXmlSchemaCollection().
            getElementByQName(structureQName); 
        if (xmlSchemaElement != null) {
            if (xmlSchemaElement.isTopLevel()) {
                if (!context.getDataTypeModelMap().containsKey(structureQName)) {
                    XSDElementModel xsdElementModel = getXSDElementModel(xmlSchemaElement);
                    context.getDataTypeModelMap().put(structureQName, xsdElementModel);
                }
                return context.getDataTypeModelMap().get(structureQName);
            } else {
                XSDElementModel xsdElementModel = getXSDElementModel(xmlSchemaElement);
                return xsdElementModel;
            }
        }
        XmlSchemaType xmlSchemaType = context.getXmlSchemaCollection().
             getTypeByQName(structureQName);
        if (xmlSchemaType != null) {
            if (xmlSchemaType.isTopLevel()) {
                if (!context.getDataTypeModelMap().containsKey(structureQName)) {
                     context.getDataTypeModelMap().put(structureQName, getXSDTypeModel(xmlSchemaType));
                 }
                 return context.getDataTypeModelMap().get(structureQName);
            } else {
               // A non-top-level type is likewise rebuilt each time and not cached.
               return getXSDTypeModel(xmlSchemaType);
            }
        }
        // When nothing matched, the QName is kept as a simple-type placeholder, built anew with a
        // new id on each call.
        XSDTypeModel typeModel = new XSDSimpleType();
        typeModel.setQName(structureQName);
        typeModel.setId(Misc.getUniqueId("_"));
        return typeModel;
    }
    
    /**
     * A named element type is not resolved; it becomes a simple type that holds just the type
     * QName. Only anonymous types are walked, so recursion stops at every named type. A reference
     * is read as the global element it names.
     */
    private static XSDElementModel getXSDElementModel(XmlSchemaElement xmlSchemaElement) {
        if (xmlSchemaElement.isRef()) {
            // A reference stands for the global element it names, with that element's type.
            return getXSDElementModel(xmlSchemaElement.getRef().getTarget());
        }
        XSDElementModel xsdElementModel = new XSDElementModel();
        xsdElementModel.setQName(xmlSchemaElement.getQName());
        xsdElementModel.setId(Misc.getUniqueId("_"));
        if (xmlSchemaElement.getSchemaTypeName() != null || xmlSchemaElement.getSchemaType() == null) {
            XSDTypeModel typeModel = new XSDSimpleType();
            // An element with neither a type name nor an inline type is of xsd:anyType.
            typeModel.setQName(xmlSchemaElement.getSchemaTypeName() != null ? xmlSchemaElement.getSchemaTypeName()
                    : new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
            typeModel.setId(Misc.getUniqueId("_"));
            xsdElementModel.setType(typeModel);
        } else {
            // The inline type goes through getXSDTypeModel, which calls back here for each child
            // element, so the model nests as deeply as the schema's anonymous types do.
            xsdElementModel.setType(getXSDTypeModel(xmlSchemaElement.getSchemaType()));
        }
        return xsdElementModel;
    }
    
    private static XSDTypeModel getXSDTypeModel(XmlSchemaType schemaType) {
        // Anything that is not a simple type is cast to XmlSchemaComplexType, and only a sequence
        // particle yields a structured model.
        if (schemaType instanceof XmlSchemaSimpleType) {
            XSDTypeModel typeModel = new XSDSimpleType();
            typeModel.setQName(schemaType.getQName());
            typeModel.setId(Misc.getUniqueId("_"));
            return typeModel;
        } else {
            XmlSchemaComplexType schemaComplexType =  (XmlSchemaComplexType) schemaType;
            XmlSchemaParticle schemaParticle = schemaComplexType.getParticle();
            if (schemaParticle instanceof XmlSchemaSequence) {
                XmlSchemaSequence schemaSequence = (XmlSchemaSequence) schemaParticle; 
                XSDSequenceType xsdSequenceType = new XSDSequenceType();
                xsdSequenceType.setId(Misc.getUniqueId("_"));
                // An anonymous complex type gets a synthetic QName made of the parent schema's
                // target namespace and the id generated just above, so that id must be assigned
                // first.
                if (schemaComplexType.getQName() != null) {
                   xsdSequenceType.setQName(schemaComplexType.getQName());  
                } else {
                   xsdSequenceType.setQName(new QName(
                          schemaComplexType.getParent().getTargetNamespace(), 
                          xsdSequenceType.getId()));
                } 
                // Only element members become child models. Other sequence members, such as nested
                // choices, sequences or wildcards, are skipped.
                for (XmlSchemaSequenceMember seqMember : schemaSequence.getItems()) {
                    if (seqMember instanceof XmlSchemaElement) {
                        xsdSequenceType.getElements().add(
                                getXSDElementModel((XmlSchemaElement) seqMember));
                    }
                }
                return xsdSequenceType;
            }    
        }
        // Complex types whose particle is not a sequence end here as a simple type carrying the
        // schema type's QName.
        XSDTypeModel typeModel = new XSDSimpleType();
        typeModel.setQName(schemaType.getQName());
        typeModel.setId(Misc.getUniqueId("_"));
        return typeModel;
    }

    /**
     * Adds one WSDLMessagePartModel per message part. Each part is typed either by an XSD type,
     * when it has a type name, or by an XSD element, when it has an element name.
     */
    public static void getWSDLMessagePartModel(Bpmn2DesignerContext context, 
            WSDLMessageModel wsdlMessageModel, Message wsdlMessage) {
        for (Part part : (Iterable<Part>) wsdlMessage.getParts().values()) {
            WSDLMessagePartModel wsdlMessagePartModel = new WSDLMessagePartModel();
            wsdlMessagePartModel.setPartName(part.getName());
            if (part.getTypeName() != null) {
                // Looked up as a type first, since a global element may share the type's QName.
                XmlSchemaType xmlSchemaType = context.getXmlSchemaCollection().getTypeByQName(part.getTypeName());
                // A type found in the schemas is converted directly without the cache, so each
                // part gets its own model. Otherwise the general lookup is used, which falls back
                // to a simple-type placeholder for an unknown QName.
                XSDTypeModel xsdType = xmlSchemaType != null ? getXSDTypeModel(xmlSchemaType)
                    : (XSDTypeModel) getDataTypeModel(context, part.getTypeName());
                wsdlMessagePartModel.setXsdType(xsdType);
            } else {
                // An element part goes through the general lookup, so a top-level element model is
                // shared through the cache.
                XSDElementModel xsdElement = 
                    (XSDElementModel) getDataTypeModel(context, part.getElementName());
                wsdlMessagePartModel.setXsdElement(xsdElement);
            }
            wsdlMessageModel.getParts().add(wsdlMessagePartModel);
        }
    }
}
