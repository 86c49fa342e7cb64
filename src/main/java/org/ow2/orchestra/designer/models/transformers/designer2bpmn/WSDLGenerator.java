/*
 * Builds a WSDL document with embedded XML Schema from a designer process model and writes it,
 * indented, to a file. writeWsdl asks generateWsdlDefinition for a Definition, which sets the
 * namespaces, calls generateProcessWSDL only when the process has interfaces, and then embeds the
 * schemas gathered in a shared XmlSchemaCollection. generateProcessWSDL creates a port type and a
 * SOAP document/literal binding per interface, messages through generateWSDLMessage, and one
 * service with a port per binding that was kept. generateWSDLMessage registers part types and
 * elements through the recursive generateXSDDefinition, which reuses any definition the collection
 * already holds under the same QName.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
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
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.util.Misc;
import org.ow2.orchestra.util.XmlUtil;

public final class WSDLGenerator {

  /**
   * Written as a literal prefix into every port address and not expanded here, so each location
   * reads as this text, the process name, "/", and the port name.
   */
  private static final String ORCHESTRA_WS_URL = "${orchestra.ws.url}/";

  public static final String XMLNS_WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

  /**
   * One factory is shared by definition creation, writer creation and getWsdlFactory.
   */
  private static final WSDLFactory WSDL_FACTORY;

  static {
    // A WSDLException here is rethrown unchecked from the static initializer, so a factory failure
    // surfaces as an ExceptionInInitializerError the first time the class is used.
    try {
      WSDL_FACTORY = WSDLFactory.newInstance();
    } catch (final WSDLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Static helpers only; the class is never instantiated.
   */
  private WSDLGenerator() {
  }

  private static Definition generateWsdlDefinition(final ProcessModel processModel) throws WSDLException,
      XmlSchemaSerializer.XmlSchemaSerializerException {
    // Created per call and threaded through every generation method, so schemas from one process
    // never mix with another's.
    final XmlSchemaCollection schemaCollection = new XmlSchemaCollection();
    final Definition wsdlDefinition = WSDL_FACTORY.newDefinition();
    wsdlDefinition.setQName(new QName(processModel.getWsdlNamespace(), processModel.getName(), "tns"));
    wsdlDefinition.setTargetNamespace(processModel.getWsdlNamespace());
    wsdlDefinition.addNamespace("tns", processModel.getWsdlNamespace());
    wsdlDefinition.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
    wsdlDefinition.addNamespace("soap", XMLNS_WSDL_SOAP);

    wsdlDefinition.setTypes(wsdlDefinition.createTypes());

    // With no interfaces no port type, message, binding or service is created, and the types
    // section gets no schemas.
    if (!processModel.getInterfaces().isEmpty()) {
      generateProcessWSDL(processModel, wsdlDefinition, schemaCollection);
    }

    // The types section set here, after generation, is the one that receives the schemas added
    // below.
    wsdlDefinition.setTypes(wsdlDefinition.createTypes());
    for (final XmlSchema schema : schemaCollection.getXmlSchemas()) {
      // Schemas in the XML Schema namespace itself are skipped, so built-in types are referenced
      // by name and never embedded.
      if (!schema.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema")) {
        final Schema wsdlSchema = new SchemaImpl();
        // The schema's DOM root is wrapped as an xsd:schema extensibility element so the WSDL
        // writer emits it inline.
        wsdlSchema.setElement(schema.getSchemaDocument().getDocumentElement());
        wsdlSchema.setElementType(SchemaConstants.Q_ELEM_XSD_2001);
        wsdlDefinition.getTypes().addExtensibilityElement(wsdlSchema);
      }
    }

    return wsdlDefinition;
  }

  private static void generateProcessWSDL(final ProcessModel processModel, final Definition wsdlDefinition,
      final XmlSchemaCollection schemaCollection) {

    for (final InterfaceModel interfaceModel : processModel.getInterfaces().values()) {

      final PortType portType = wsdlDefinition.createPortType();
      portType.setQName(new QName(processModel.getWsdlNamespace(), interfaceModel.getName(), "tns"));
      // Marking the port type as defined tells WSDL4J it belongs to this document rather than
      // being a mere reference.
      portType.setUndefined(false);
      wsdlDefinition.addPortType(portType);

      final Binding binding = wsdlDefinition.createBinding();
      // For an interface "Order" this gives the binding "OrderSOAPBinding" and, further down, the
      // port "OrderPort".
      binding.setQName(new QName(processModel.getWsdlNamespace(), interfaceModel.getName() + "SOAPBinding", "tns"));
      binding.setUndefined(false);
      binding.setPortType(portType);
      final SOAPBinding soapBinding = new SOAPBindingImpl();
      // Document style over SOAP HTTP; the bodies added below use literal encoding.
      soapBinding.setStyle("document");
      soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
      binding.addExtensibilityElement(soapBinding);

      for (final OperationModel op : interfaceModel.getOperations().values()) {
        final Operation operation = wsdlDefinition.createOperation();
        operation.setName(op.getName());
        operation.setUndefined(false);
        portType.addOperation(operation);

        final WSDLMessageModel inMessageModel = op.getInMessageType();
        // The input message is built without a null check, so every operation model must carry an
        // input message.
        final Message message = generateWSDLMessage(processModel, inMessageModel, wsdlDefinition, schemaCollection);

        final Input input = wsdlDefinition.createInput();
        input.setMessage(message);
        operation.setInput(input);

        // A null output message gives a one-way operation, and then no binding output is created
        // either.
        if (op.getOutMessageType() != null) {
          final WSDLMessageModel outMessageModel = op.getOutMessageType();
          final Message outWsdlMessage = generateWSDLMessage(processModel, outMessageModel, wsdlDefinition, schemaCollection);

          final Output output = wsdlDefinition.createOutput();
          output.setMessage(outWsdlMessage);
          operation.setOutput(output);
        }

        // operations received by a task get no SOAP binding
        boolean generateBinding = true;
        // A single TaskModel among the receive elements turns the binding off; other element
        // kinds, or an empty list, leave it on.
        for (final AbstractBPMNElementWithPosition receiveElement : op.getReceiveElements()) {
          if (receiveElement instanceof TaskModel) {
            generateBinding = false;
          }
        }
        if (generateBinding) {
          final BindingOperation bindingOperation = wsdlDefinition.createBindingOperation();
          bindingOperation.setName(op.getName());
          bindingOperation.setOperation(operation);
          binding.addBindingOperation(bindingOperation);

          final SOAPOperation soapOperation = new SOAPOperationImpl();
          soapOperation.setSoapActionURI(processModel.getWsdlNamespace() + processModel.getName() + "/" + op.getName());
          bindingOperation.addExtensibilityElement(soapOperation);

          final BindingInput bindingInput = wsdlDefinition.createBindingInput();

          final SOAPBody inputSoapBody = new SOAPBodyImpl();
          inputSoapBody.setUse("literal");
          bindingInput.addExtensibilityElement(inputSoapBody);
          bindingOperation.setBindingInput(bindingInput);

          if (op.getOutMessageType() != null) {
            final BindingOutput bindingOutput = wsdlDefinition.createBindingOutput();

            final SOAPBody outputSoapBody = new SOAPBodyImpl();
            outputSoapBody.setUse("literal");
            bindingOutput.addExtensibilityElement(outputSoapBody);
            bindingOperation.setBindingOutput(bindingOutput);
          }
        }
      }

      // An interface whose operations all skipped their binding keeps its port type but gets no
      // binding, and therefore no port.
      if (!binding.getBindingOperations().isEmpty()) {
        wsdlDefinition.addBinding(binding);
      }
    }

    // The service is created even when no binding was kept, in which case it has no ports.
    final Service service = wsdlDefinition.createService();
    service.setQName(new QName(processModel.getWsdlNamespace(), processModel.getName() + "Service", "tns"));
    wsdlDefinition.addService(service);

    // WSDL4J returns a raw Map, hence the casts; exactly one port is created for each binding in
    // the definition.
    for (final Object bindingEntry : wsdlDefinition.getBindings().entrySet()) {
      final Binding binding = (Binding) ((Map.Entry) bindingEntry).getValue();
      final Port port = wsdlDefinition.createPort();
      port.setBinding(binding);
      port.setName(binding.getPortType().getQName().getLocalPart() + "Port");
      service.addPort(port);

      final SOAPAddress soapAddress = new SOAPAddressImpl();
      port.addExtensibilityElement(soapAddress);

      // For process "P" and port type "Order" the location becomes the prefix followed by
      // "P/OrderPort".
      soapAddress.setLocationURI(ORCHESTRA_WS_URL + processModel.getName() + "/" + port.getName());
    }
  }

  /**
   * Creates one message from the model, adds it to the definition and returns it so the caller can
   * attach it to an input or output.
   */
  private static Message generateWSDLMessage(final ProcessModel processModel, final WSDLMessageModel messageModel,
      final Definition wsdlDefinition, final XmlSchemaCollection schemaCollection) {
    final Message message = wsdlDefinition.createMessage();
    message.setUndefined(false);
    message.setQName(messageModel.getQName());

    for (final WSDLMessagePartModel messagePartModel : messageModel.getParts()) {
      final Part messagePart = wsdlDefinition.createPart();

      messagePart.setName(messagePartModel.getPartName());
      // A part is type-based when an XSD type is set; otherwise it is element-based, which
      // requires the element model to be non-null.
      if (messagePartModel.getXsdType() != null) {
        messagePart.setTypeName(messagePartModel.getXsdType().getQName());
        // Built-in types are only referenced; any other type is generated into the shared
        // collection as a top-level definition.
        if (!messagePart.getTypeName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
          generateXSDDefinition(schemaCollection, messagePartModel.getXsdType(), true);
        }
      } else {
        final QName elementQName = messagePartModel.getXsdElement().getQName();
        messagePart.setElementName(elementQName);
        // Elements are always generated, with no namespace check, as top-level definitions.
        generateXSDDefinition(schemaCollection, messagePartModel.getXsdElement(), true);
      }
      message.addPart(messagePart);
    }

    wsdlDefinition.addMessage(message);
    return message;
  }

  /**
   * Recursive: top-level calls come from message parts and nested calls from element types and
   * sequence members; for each kind an existing object with the same QName is returned instead of
   * a new one.
   */
  private static XmlSchemaObject generateXSDDefinition(final XmlSchemaCollection schemaCollection,
      final DataTypeModel dataTypeModel, final boolean topLevel) {
    final QName dataTypeQName = dataTypeModel.getQName();
    if (dataTypeModel instanceof XSDElementModel) {
      if (schemaCollection.getElementByQName(dataTypeQName) == null) {
        // The schema for the namespace is looked up first and created against the collection only
        // when none exists, so all definitions in one namespace share one schema.
        XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
        if (schema == null) {
          schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
        }
        final XmlSchemaElement schemaElement = new XmlSchemaElement(schema, topLevel);
        schemaElement.setName(dataTypeQName.getLocalPart());

        final XSDTypeModel elementTypeModel = ((XSDElementModel) dataTypeModel).getType();
        final QName elementTypeQName = elementTypeModel.getQName();

        // A built-in element type is referenced by name with the xsd prefix; any other type is
        // generated non-top-level and attached as a type object.
        if (elementTypeQName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
          schemaElement.setSchemaTypeName(new QName("http://www.w3.org/2001/XMLSchema", elementTypeQName.getLocalPart(), "xsd"));
        } else {
          schemaElement.setSchemaType((XmlSchemaType) generateXSDDefinition(schemaCollection, elementTypeModel, false));
        }
        return schemaElement;
      } else {
        return schemaCollection.getElementByQName(dataTypeQName);
      }
    } else if (dataTypeModel instanceof XSDSimpleType) {
      if (schemaCollection.getTypeByQName(dataTypeQName) == null) {
        XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
        if (schema == null) {
          schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
        }
        // Only the name is set; no restriction or other content is produced for a simple type.
        final XmlSchemaSimpleType schemaSimpleType = new XmlSchemaSimpleType(schema, topLevel);
        schemaSimpleType.setName(dataTypeQName.getLocalPart());
        return schemaSimpleType;
      } else {
        return schemaCollection.getTypeByQName(dataTypeQName);
      }
    } else if (dataTypeModel instanceof XSDSequenceType) {
      if (schemaCollection.getTypeByQName(dataTypeQName) == null) {
        XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
        if (schema == null) {
          schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
        }
        // Member elements are generated first and collected into the sequence, which then becomes
        // the particle of the complex type.
        final XmlSchemaSequence xmlSchemaSequence = new XmlSchemaSequence();
        for (final XSDElementModel sequenceElement : ((XSDSequenceType) dataTypeModel).getElements()) {
          // The element branch returns an XmlSchemaElement whether it builds one or finds one, so
          // this cast holds for XSDElementModel input.
          xmlSchemaSequence.getItems().add((XmlSchemaElement) generateXSDDefinition(schemaCollection, sequenceElement, false));
        }

        final XmlSchemaComplexType schemaComplexType = new XmlSchemaComplexType(schema, topLevel);
        schemaComplexType.setParticle(xmlSchemaSequence);
        schemaComplexType.setName(dataTypeQName.getLocalPart());
        return schemaComplexType;
      } else {
        return schemaCollection.getTypeByQName(dataTypeQName);
      }
    }
    // Model kinds other than the three above produce nothing and yield null.
    return null;
  }

  /**
   * Public entry point: generates the definition for the process and writes it to the given file;
   * WSDL, schema serialisation and I/O errors reach the caller.
   */
  public static void writeWsdl(final ProcessModel processModel, final File outputFile) throws WSDLException, IOException,
      XmlSchemaSerializer.XmlSchemaSerializerException {

    final WSDLWriter wsdlWriter = WSDL_FACTORY.newWSDLWriter();
    final Definition wsdlToWrite = generateWsdlDefinition(processModel);

    // The WSDL is written to memory and then re-parsed so that XmlUtil can re-serialise it with
    // indentation. The writer encodes it in UTF-8, whatever the platform default charset.
    final ByteArrayOutputStream wsdlOutput = new ByteArrayOutputStream();
    wsdlWriter.writeWSDL(wsdlToWrite, wsdlOutput);

    // The output bytes are decoded with the same UTF-8 charset, re-parsed into a DOM and
    // serialised again for indentation before being written.
    final String indentedOut = XmlUtil.toString(XmlUtil.getDocumentFromString(wsdlOutput.toString("UTF-8"), false));
    Misc.write(indentedOut, outputFile);
  }

  /**
   * Lets callers reuse the same factory that builds definitions and writers here.
   */
  public static WSDLFactory getWsdlFactory() {
    return WSDL_FACTORY;
  }

}
