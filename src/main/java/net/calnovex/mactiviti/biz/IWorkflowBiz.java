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
     * @param application 前台表单数据
     * @param variables 参数信息
     * @return 审批数据
     */
    ProcessModelDataEntity apply(ProcessModelEntity processModel, String application, Map<String, Object> variables);

    /**
     * 完成任务  审批和回退使用
     * @param id 审批记录ID
     * @param userId 用户ID
     * @param category 类别
     * @param variables 参数信息
     * @param task 当前任务
     */
    void complete(String id, String userId, String category, Map variables, Task task)
            throws Exception;

}
