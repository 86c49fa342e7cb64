/*
 * Turns a parsed task into a TaskModel and registers it in the process model and the models map. A
 * service task whose operationRef resolves becomes a receive element of that operation. Its
 * ioSpecification inputs and data input associations are then handed to DataMapperTransformer.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TTask;

/**
 * Converts a task, with the operation it calls, its data inputs and its data mapping.
 */
public final class TaskTransformer {

    private TaskTransformer() {
    }

    public static void bpmnToModel(TTask tTask, Bpmn2DesignerContext context) throws TransformationException {
        TaskModel taskModel = new TaskModel();
        taskModel.setId(tTask.getId());
        taskModel.setName(tTask.getName());
        // The task is registered before the data mapping calls, so it is already in the process
        // model and the models map when DataMapperTransformer runs.
        context.getProcessModel().getElements().add(taskModel);
        context.getModelsMap().put(tTask, taskModel);

        // Only service tasks are linked to an operation. A plain task, a null ref or an unresolved
        // operation leaves the task unlinked, with no error.
        if (tTask instanceof TServiceTask && ((TServiceTask) tTask).getOperationRef() != null) {
            OperationModel operationModel = context.getOperationModel(((TServiceTask) tTask).getOperationRef());
            if (operationModel != null) {
                operationModel.getReceiveElements().add(taskModel);
            }
        }

        // The ioSpecification is optional, but the associations are converted in every case.
        if (tTask.getIoSpecification() != null) {
            DataMapperTransformer.getDataInputModels(taskModel, tTask.getIoSpecification().getDataInputs(), context);
        }
        DataMapperTransformer.bpmnToModel(tTask.getDataInputAssociations(), taskModel, context);
    }
}
