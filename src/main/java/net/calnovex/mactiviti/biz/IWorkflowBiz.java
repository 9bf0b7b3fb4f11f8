package net.calnovex.mactiviti.biz;

import java.util.Map;

import net.calnovex.mactiviti.entity.ProcessModelDataEntity;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

import org.activiti.engine.task.Task;

/**
 * 与流程对应的接口
 *
 */
public interface IWorkflowBiz extends IBaseBiz {

    /**
     * 启动流程
     * @param processModel 业务数据表 一些表单信息和流程定义信息和业务数据表表名
     * @param user 申请人Id
     * @param variables 前台表单数据和参数信息
     * @return 审批数据
     */
    ProcessModelDataEntity apply(ProcessModelEntity processModel, String user, Map<String, Object> variables);

    /**
     * 完成任务  审批和回退使用
     * @param taskId 任务ID
     * @param procInsId 流程实例ID
     * @param approvalComment 审批意见
     * @param variables 参数信息
     * @param task 当前任务
     */
    void complete(String taskId, String procInsId, String approvalComment, Map variables, Task task)
            throws Exception;

}
