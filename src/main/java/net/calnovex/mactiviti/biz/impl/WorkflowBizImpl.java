/*
 * Starts and advances processes whose form data belongs to a process model. apply saves or reuses
 * the business record and starts an instance of the model's definition. It then copies the
 * tracking record's fields into process variables, inserts or updates the ProcessModelDataEntity
 * for that record, and marks the business row ING. complete relies on the "pdId" and "businessId"
 * variables that apply wrote. It saves the edited form, then either ends the process or completes
 * the current task, depending on "__flag".
 */
package net.calnovex.mactiviti.biz.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import net.calnovex.mactiviti.biz.IProcessBiz;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.biz.IProcessModelDataBiz;
import net.calnovex.mactiviti.biz.ITaskBiz;
import net.calnovex.mactiviti.biz.IWorkflowBiz;
import net.calnovex.mactiviti.constant.e.StatusEnum;
import net.calnovex.mactiviti.entity.ProcessModelDataEntity;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("workflowBizImpl")
@Transactional
public class WorkflowBizImpl extends BaseBizImpl implements IWorkflowBiz {

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private IProcessModelBiz processModelBiz;
    @Autowired
    private IProcessModelDataBiz processModelDataBiz;

    @Autowired
    private TaskService taskService;

    @Autowired
    private IProcessBiz processBiz;

    @Autowired
    private ITaskBiz taskBiz;

    @Override
    public ProcessModelDataEntity apply(ProcessModelEntity processModelEntity, String user, Map<String, Object> assemblyRequestMap) {
        String bid = "";
        //新建类型先保存表单，否则使用已有业务数据的id
        if ("new".equals(processModelEntity.getPdType())) {
            bid = processModelBiz.saveForm(processModelEntity, assemblyRequestMap, user);
        } else {
            // For any other type, the request must carry an "id" entry, or toString() fails on
            // null.
            bid = assemblyRequestMap.get("id").toString();
        }
        //请求中带有__name时优先使用
        String name = processModelEntity.getPdName();
        if (assemblyRequestMap.containsKey("__name")) {
            name = assemblyRequestMap.get("__name").toString();
        }
        // Written back so the request map, which becomes the process variables, always holds
        // "__name".
        assemblyRequestMap.put("__name", name);
        // The title joins the "__applyName" request value, the current time as yyyy-MM-dd
        // HH:mm:ss, and the chosen name.
        String title = StrUtil.format("{} \u4e8e {} \u53d1\u8d77 {}",
                assemblyRequestMap.get("__applyName"),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                name);
        // The whole request map is passed as process variables, so every form field becomes a
        // variable alongside "title".
        ProcessInstance processInstance = taskBiz.startProcessById(user, processModelEntity.getProcessDefinitionId(), processModelEntity.getPdTable(), bid, title, assemblyRequestMap);
        ProcessModelDataEntity processModelDataEntity = new ProcessModelDataEntity();
        processModelDataEntity.setPdId(processModelEntity.getId());
        processModelDataEntity.setProcessDefinitionId(processInstance.getProcessDefinitionId());
        processModelDataEntity.setProcessInstanceId(processInstance.getId());
        // user must be a decimal integer string, or parseInt throws NumberFormatException.
        processModelDataEntity.setCreateBy(Integer.parseInt(user));
        processModelDataEntity.setProcessTitle(title);
        processModelDataEntity.setApplyUser(assemblyRequestMap.get("__applyName").toString());
        processModelDataEntity.setBusinessId(bid);
        processModelDataEntity.setCreateDate(new Date());
        // beanToMap keeps camelCase property names and skips null fields. This is what creates the
        // "pdId" and "businessId" variables read back in complete; id is still null here, so it is
        // skipped.
        runtimeService.setVariables(processInstance.getId(), BeanUtil.beanToMap(processModelDataEntity, false, true));
        runtimeService.setVariable(processInstance.getId(), "checkStatus", StatusEnum.ING.toString());
        //已有该业务数据的流程记录时更新，否则新增
        ProcessModelDataEntity processModelData = new ProcessModelDataEntity();
        processModelData.setBusinessId(bid);
        processModelData.setPdId(processModelEntity.getId());
        // Looks up an existing record by business id plus model id; a match means this business
        // row was applied before.
        processModelData = (ProcessModelDataEntity) processModelDataBiz.getEntity(processModelData);
        if (processModelData != null) {
            processModelDataEntity.setId(processModelData.getId());
            processModelDataBiz.updateEntity(processModelDataEntity);
        } else {
            processModelDataBiz.saveEntity(processModelDataEntity);
        }
        processModelBiz.changeStatus(processModelEntity.getId(), "id", bid, StatusEnum.ING);
        return processModelDataEntity;
    }

    @Override
    public void complete(String taskId, String procInsId, String approvalComment, Map requestMap, Task task) throws Exception {
        // "pdId" and "businessId" are the process variables that apply set through beanToMap.
        String pdId = taskService.getVariable(taskId, "pdId").toString();
        ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(pdId));
        this.processModelBiz.updateForm(processModelEntity, taskService.getVariable(taskId, "businessId").toString(), requestMap);
        //__flag 为 false 时结束流程，否则完成当前任务
        String flag = requestMap.get("__flag").toString();
        // parseBoolean returns true only for "true", ignoring case, so any other value such as
        // "yes" or "1" ends the process.
        if (!Boolean.parseBoolean(flag)) {
            taskBiz.addTaskComment(taskId, procInsId, approvalComment);
            processBiz.endProcess(procInsId, requestMap, "end");
        } else {
            taskBiz.complete(taskId, procInsId, approvalComment, requestMap);
        }
    }

}
