package net.calnovex.mactiviti.biz;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.calnovex.basic.bean.EUListBean;
import net.calnovex.mactiviti.bean.TaskBean;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.form.StartFormData;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

/**
 * 流程base类  任务的
 */
public interface ITaskBiz extends net.calnovex.base.biz.IBaseBiz {

    /**
     * 启动流程,关联业务实体 注入参数 返回流程实例
     *
     * @param user          必传 用户Id
     * @param procDefId     流程定义ID
     * @param businessTable 业务表编号
     * @param businessId    业务数据编号
     * @param title         可以为空 流程标题，显示在待办任务标题
     * @param vars          可以为空 参数 Map<String, Object> variables = new HashMap<String, Object>();
     * @return 流程实例
     */
    ProcessInstance startProcessById(String user, String procDefId, String businessTable, String businessId, String title, Map<String, Object> vars);

    /**
     * Lists the user's to-do tasks, optionally narrowed by process definition key. Unlike the
     * overload below, it takes no group or paging arguments.
     */
    EUListBean queryTodo(String userId, String procDefKey);

    /**
     * Paged form of queryTodo that also takes groupId. pageNo and pageSize choose which slice of
     * the results the EUListBean holds.
     */
    EUListBean queryTodo(String userId, String procDefKey, String groupId, int pageNo, int pageSize);

    /**
     * Builds a map of process data from a ProcessModelEntity, the record that ties form
     * information, process definition information and a business table name together.
     */
    Map getProcessMap(ProcessModelEntity processModel);

    /**
     * Paged query by userId and groupId, with the same paging arguments as queryTodo.
     */
    EUListBean queryTodoed(String userId, String groupId, int pageNo, int pageSize);

    /**
     * 获取流程变量
     * @param taskId 任务Id
     * @return 任务所在流程实例的参数 Map 对象
     */
    Map<String, Object> queryVariable(String taskId);

    /**
     * 按照任务查询
     * @param procInsId 流程实例Id 必填
     * @return TaskBean
     */
    List<TaskBean> queryHistoryFlow(String procInsId);

    /**
     * 多条件半分页 查询
     * @param processInstanceId 流程实例
     * @return 节点数据
     */
    List<Object[]> query(String processInstanceId);

    /**
     * 根据流程Definition key 和任务定义key获取表单页面设置
     * @param processDefinitionId 流程定义id
     * @param taskDefinitionKey 任务节点id
     * @return 表单key
     */
    String getFormKey(String processDefinitionId, String taskDefinitionKey);

    /**
     * Returns the engine's form data for a task, from which its form key and form properties can
     * be read.
     */
    TaskFormData getFormData(String taskId);

    /**
     * Returns the start form data of a process definition, which is available before any instance
     * of it exists.
     */
    StartFormData getStartData(String processDefinitionId);

    /**
     * 获取流程实例
     * @param processInstanceId 流程实例Id
     * @return 流程实例
     */
    ProcessInstance getProcIns(String processInstanceId);

    /**
     * 启动流程 返回流程实例
     * @param user 必传 用户Id
     * @param procDefKey 不能为空 流程定义Key
     * @param businessTable 业务表编号
     * @param businessId 不能为空  业务数据编号
     * @return 流程实例
     */
    ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId);

    /**
     * 启动流程,关联业务实体 返回流程实例
     * @param user 必传 用户Id
     * @param procDefKey 不能为空 流程定义Key
     * @param businessTable 业务表编号
     * @param businessId 不能为空  业务数据编号
     * @param title 可以为空 流程标题，显示在待办任务标题
     * @return 流程实例
     */
    ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId, String title);

    /**
     * 启动流程,关联业务实体 注入参数 返回流程实例
     * @param user 必传 用户Id
     * @param procDefKey 不能为空 流程定义Key
     * @param businessTable 业务表编号
     * @param businessId 不能为空  业务数据编号
     * @param title 可以为空 流程标题，显示在待办任务标题
     * @param vars 可以为空 参数 Map<String, Object> variables = new HashMap<String, Object>();
     * @return 流程实例
     */
    ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId, String title, Map<String, Object> vars);

    /**
     * 获取任务
     * @param taskId 获取任务
     * @return 获取任务
     */
    Task getTask(String taskId);

    /**
     * 删除任务
     * @param taskId
     * @param deleteReason
     */
    void deleteTask(String taskId, String deleteReason);

    /**
     * 设置任务认领人
     * @param taskId 任务Id
     * @param userId 用户Id
     */
    void claim(String taskId, String userId);

    /**
     * 完成任务
     * @param taskId    任务Id
     * @param procInsId 流程实例Id
     * @param comment   审批意见
     * @param vars      参数
     */
    void complete(String taskId, String procInsId, String comment, Map<String, Object> vars);

    /**
     * 完成初始节点
     * @param procInsId   流程实例Id
     * @param userId 当前用户Id  //判断是不是走Task
     */
    void completeFirstTask(String procInsId, String userId);

    /**
     * 完成初始节点
     * @param procInsId   流程实例Id
     * @param userId  当前用户Id
     * @param comment 审批意见
     * @param vars    参数
     */
    void completeFirstTask(String procInsId, String userId, String comment, Map<String, Object> vars);

    /**
     * 任务委派 不更新审核人员
     * @param taskId 任务Id
     * @param userId 当前用户Id
     */
    void delegateTask(String taskId, String userId);

    /**
     * 任务委派 更新审核人员
     * @param taskId 任务Id
     * @param userId 审核人员Id
     */
    void transfer(String taskId, String userId);

    /**
     * 添加审批意见
     * @param taskId 任务Id
     * @param processInstanceId 流程实例Id
     * @param comment 审批意见
     */
    void addTaskComment(String taskId, String processInstanceId, String comment);

    /**
     * 退回上一步
     * @param taskId
     * @param commentMap
     */
    void taskBack(String taskId, Map<String, Object> commentMap);

    /**
     * 退回上一步
     * @param task
     * @param vars
     */
    void taskBack(TaskEntity task, Map<String, Object> vars);

    /**
     * 进入下一步
     * @param taskId
     * @param commentMap
     */
    void taskForward(String taskId, Map<String, Object> commentMap);

    /**
     * 进入下一步
     * @param task
     * @param vars
     */
    void taskForward(TaskEntity task, Map<String, Object> vars);

    /**
     * 跳转节点
     * @param taskId
     * @param activityId
     * @param commentMap
     */
    void jumpTask(String taskId, String activityId, Map<String, Object> commentMap);

    /**
     * 跳转节点
     * @param currentTaskId
     * @param processInstanceId
     * @param activityId
     * @param commentMap
     */
    public void jumpTask(String currentTaskId, String processInstanceId, String activityId, Map<String, Object> commentMap);

    /**
     * 跳转节点
     * @param activityId
     * @param commentMap
     * @param task
     */
    void jumpTask(TaskEntity task, String activityId, Map<String, Object> commentMap);

    /**
     * 执行后面的任务
     *
     * @param taskId
     * @param processInstanceId
     * @param nextAssessee
     * @param vars
     * @param activityIds
     * @return
     */
    ActivityImpl[] insertTasksAfter(String taskId, String processInstanceId, String nextAssessee, Map<String, Object> vars, String... activityIds);

    /**
     * 执行前面任务
     * @param processInstanceId
     * @param nextAssessee
     * @param taskId
     * @param activityIds
     * @return
     */
    ActivityImpl[] insertTasksBefore(String taskId, String processInstanceId, String nextAssessee, Map<String, Object> vars, String... activityIds);

    /**
     * 单节点转发
     * @param taskId
     * @param processInstanceId
     * @param nextAssessees
     * @param activityIds
     * @return
     */
    ActivityImpl splitTask(String taskId, String processInstanceId, String nextAssessees, Map<String, Object> vars, String... activityIds);

    /**
     *
     * @param taskId
     * @param processInstanceId
     * @param nextAssessees
     * @param multitudes
     * @param activityIds
     * @return
     */
    ActivityImpl splitTask(String taskId, String processInstanceId, String nextAssessees, Map<String, Object> vars, boolean multitudes, String... activityIds);

    /**
     * 追踪图片
     * @param processInstanceId
     * @param needCurrent true 高亮当前的节点，false 高亮走过的全部节点
     * @return
     */
    InputStream tracePhoto(String processInstanceId, boolean needCurrent);

    /**
     * 获取流程引擎
     * @return 流程引擎
     */
    ProcessEngine getProcessEngine();
}
