/*
 * Turns a TaskModel into a JAXB task and appends it to the context's process. The task becomes a
 * service task when an interface operation lists it as a receive element. Its data inputs become
 * an ioSpecification with one input set and one empty output set. The data mapping becomes data
 * input associations against those same inputs, and a diagram shape is added last. The context's
 * definitions, process, process model and plane must be set.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.InputSet;
import org.ow2.orchestra.jaxb.bpmn.IoSpecification;
import org.ow2.orchestra.jaxb.bpmn.OutputSet;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TTask;

/**
 * Converts a task into a task of the process, or into a service task when it receives an
 * operation, with its data inputs and the data input associations of its data mapping.
 */
public final class TaskTransformer {

    private TaskTransformer() {
    }

    public static void modelToBpmn(TaskModel taskModel, Designer2BpmnContext context) throws TransformationException {
        String targetNamespace = context.getDefinitions().getTargetNamespace();
        TTask task;
        // The operation lookup alone picks the element type. With an operation whose id is "op1",
        // the service task gets operationRef {ns}op1.
        OperationModel operationModel = context.getReceivedOperation(taskModel);
        if (operationModel == null) {
            task = new TTask();
            // The wrapped task goes into the process first and is populated afterwards through the
            // same object.
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createTask(task));
        } else {
            TServiceTask serviceTask = new TServiceTask();
            serviceTask.setOperationRef(new QName(targetNamespace, operationModel.getId()));
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createServiceTask(serviceTask));
            task = serviceTask;
        }
        task.setId(taskModel.getId());
        task.setName(taskModel.getName());
        // The task is mapped before the data inputs are built, so the mapping exists when the data
        // mapping is converted below.
        context.getModelsMap().put(taskModel, task);

        // One input set refers to every data input; the schema also asks for one output set.
        List<DataInput> dataInputs = new ArrayList<DataInput>();
        // With no data inputs, no ioSpecification is set and dataInputs stays empty, but
        // association conversion still runs.
        if (!taskModel.getDataInputs().isEmpty()) {
            IoSpecification ioSpecification = new IoSpecification();
            InputSet inputSet = new InputSet();
            for (DataInputModel dataInputModel : taskModel.getDataInputs()) {
                // The input's type is converted through ElementTransformer first. itemSubjectRef
                // then names it by type id in the target namespace, so type id "string" gives
                // {ns}string.
                ElementTransformer.modelToBpmnItemDefinition(dataInputModel.getType(), context);
                DataInput dataInput = new DataInput();
                dataInput.setId(dataInputModel.getId());
                dataInput.setName(dataInputModel.getName());
                dataInput.setItemSubjectRef(new QName(targetNamespace, dataInputModel.getType().getId()));
                dataInputs.add(dataInput);
                // Each ref wraps the same DataInput object that goes into the ioSpecification, in
                // model order.
                inputSet.getDataInputRefs().add(context.getBpmnObjectFactory().createInputSetDataInputRefs(dataInput));
            }
            ioSpecification.getDataInputs().addAll(dataInputs);
            ioSpecification.getInputSets().add(inputSet);
            ioSpecification.getOutputSets().add(new OutputSet());
            task.setIoSpecification(ioSpecification);
        }
        // The mapper receives the same DataInput objects that the ioSpecification holds, together
        // with the process's data objects.
        task.getDataInputAssociations().addAll(DataMapperTransformer.modelToBPMN(taskModel.getDataMappingModel(), dataInputs,
                context.getProcessModel().getDataObjects(), context));

        // The shape is added after the task is fully built, with id "shape" plus the task id.
        ShapeTransformer.modelToBpmn(taskModel, task.getId(), context);
    }
}
