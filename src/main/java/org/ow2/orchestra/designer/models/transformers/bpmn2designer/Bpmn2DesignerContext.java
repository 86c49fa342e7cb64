package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TBaseElement;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;

/**
 * State of one conversion of BPMN definitions into a ProcessModel: the WSDL and schemas read, and
 * what each BPMN object has become.
 */
public class Bpmn2DesignerContext {

    /** WSDL definitions read, keyed by their location. */
    private final Map<String, Definition> wsdlDefinitions = new HashMap<String, Definition>();

    private final XmlSchemaCollection xmlSchemaCollection = new XmlSchemaCollection();

    private final Map<TBaseElement, AbstractElement> modelsMap = new HashMap<TBaseElement, AbstractElement>();

    /** Flow elements keyed by target namespace and id, the form of the BPMN refs. */
    private final Map<QName, TFlowElement> flowElementsMap = new HashMap<QName, TFlowElement>();

    private final Map<QName, DataTypeModel> dataTypeModelMap = new HashMap<QName, DataTypeModel>();

    private Definitions definitions;

    private ProcessModel processModel;

    public Map<String, Definition> getWsdlDefinitions() {
        return wsdlDefinitions;
    }

    public XmlSchemaCollection getXmlSchemaCollection() {
        return xmlSchemaCollection;
    }

    public Map<TBaseElement, AbstractElement> getModelsMap() {
        return modelsMap;
    }

    public Map<QName, TFlowElement> getFlowElementsMap() {
        return flowElementsMap;
    }

    public Map<QName, DataTypeModel> getDataTypeModelMap() {
        return dataTypeModelMap;
    }

    public Definitions getDefinitions() {
        return definitions;
    }

    public void setDefinitions(Definitions definitions) {
        this.definitions = definitions;
    }

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public void setProcessModel(ProcessModel processModel) {
        this.processModel = processModel;
    }

    /**
     * Returns the operation, among the interfaces of the process and of its pools, whose id is the
     * local part of the ref, or null.
     */
    public OperationModel getOperationModel(QName operationRef) {
        List<InterfaceModel> interfaces = new ArrayList<InterfaceModel>(processModel.getInterfaces().values());
        for (AbstractElement processElement : processModel.getElements()) {
            if (processElement instanceof PoolModel) {
                interfaces.addAll(((PoolModel) processElement).getInterfaces().values());
            }
        }
        for (InterfaceModel interfaceModel : interfaces) {
            for (OperationModel operationModel : interfaceModel.getOperations().values()) {
                if (operationModel.getId().equals(operationRef.getLocalPart())) {
                    return operationModel;
                }
            }
        }
        return null;
    }
}
