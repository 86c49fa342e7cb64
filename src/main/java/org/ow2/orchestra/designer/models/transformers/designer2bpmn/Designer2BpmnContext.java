/*
 * Holds the shared state for one conversion of a designer ProcessModel into JAXB BPMN objects.
 * Each transformer receives the same context and creates elements with the shared factory. It
 * attaches them to the definitions, process, collaboration or diagram plane held here. It then
 * records model-to-element and data-type-to-item-definition pairs, so later steps can look up what
 * an earlier model became. The five setters must be called before the transformers run, since the
 * getters return whatever was set, null otherwise. For example, ShapeTransformer reads the
 * definitions and the plane.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.TBaseElement;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNPlane;

/**
 * State of one conversion of a ProcessModel into BPMN: the tree being built and what each designer
 * model has become in it.
 */
public class Designer2BpmnContext {

    /**
     * One factory serves every transformer, so each wraps its elements in JAXBElements the same
     * way.
     */
    private final ObjectFactory bpmnObjectFactory = new ObjectFactory();

    /**
     * SequenceFlowTransformer reads its source and target elements from this map, so each node
     * must be put here before any flow that connects it is resolved.
     */
    private final Map<AbstractElement, TBaseElement> modelsMap = new HashMap<AbstractElement, TBaseElement>();

    /**
     * Lets a data type converted once be found again instead of producing a second item
     * definition.
     */
    private final Map<DataTypeModel, TItemDefinition> dataTypeMap = new HashMap<DataTypeModel, TItemDefinition>();

    private Definitions definitions;

    private TProcess tProcess;

    private TCollaboration collaboration;

    private BPMNPlane bpmnPlane;

    private ProcessModel processModel;

    public ObjectFactory getBpmnObjectFactory() {
        return bpmnObjectFactory;
    }

    public Map<AbstractElement, TBaseElement> getModelsMap() {
        return modelsMap;
    }

    public Map<DataTypeModel, TItemDefinition> getDataTypeMap() {
        return dataTypeMap;
    }

    public Definitions getDefinitions() {
        return definitions;
    }

    public void setDefinitions(Definitions definitions) {
        this.definitions = definitions;
    }

    public TProcess getTProcess() {
        return tProcess;
    }

    public void setTProcess(TProcess tProcess) {
        this.tProcess = tProcess;
    }

    public TCollaboration getCollaboration() {
        return collaboration;
    }

    public void setCollaboration(TCollaboration collaboration) {
        this.collaboration = collaboration;
    }

    public BPMNPlane getBpmnPlane() {
        return bpmnPlane;
    }

    public void setBpmnPlane(BPMNPlane bpmnPlane) {
        this.bpmnPlane = bpmnPlane;
    }

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public void setProcessModel(ProcessModel processModel) {
        this.processModel = processModel;
    }

    /**
     * Returns the operation, among the interfaces of the process and of its pools, whose receive
     * elements hold the element, or null.
     */
    public OperationModel getReceivedOperation(AbstractBPMNElementWithPosition element) {
        // The ArrayList copy means adding the pool interfaces below never changes the process
        // model's own interface map.
        List<InterfaceModel> interfaces = new ArrayList<InterfaceModel>(processModel.getInterfaces().values());
        // Only pools that sit directly among the process elements are searched.
        for (AbstractElement processElement : processModel.getElements()) {
            if (processElement instanceof PoolModel) {
                interfaces.addAll(((PoolModel) processElement).getInterfaces().values());
            }
        }
        // Process interfaces come first, then pools in element order, each in its maps' iteration
        // order. The first operation whose receive list contains the element wins, so an element
        // listed by two operations maps to the earlier one.
        for (InterfaceModel interfaceModel : interfaces) {
            for (OperationModel operationModel : interfaceModel.getOperations().values()) {
                if (operationModel.getReceiveElements().contains(element)) {
                    return operationModel;
                }
            }
        }
        // A null result makes callers emit a plain task, or an event without a message definition.
        return null;
    }
}
