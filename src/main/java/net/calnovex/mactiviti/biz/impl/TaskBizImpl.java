/*
 * Wraps the Activiti engine services to start process instances and to list pending and finished
 * tasks a page at a time. It also reads a task's history, comments, form keys and form data, and
 * completes, claims, delegates or reassigns tasks. Both start methods set the authenticated user
 * before starting an instance, so the engine can record who started it, and they build the
 * business key as "table:id". The list methods turn engine task rows into TaskListBean pages
 * inside an EUListBean that also holds the total count. Variables saved on a task when it
 * completes are what queryHistoryFlow later reads back from the historic details for that task.
 */
package net.calnovex.mactiviti.biz.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.basic.bean.EUListBean;
import net.calnovex.basic.util.BasicUtil;
import net.calnovex.basic.util.StringUtil;
import net.calnovex.mactiviti.bean.ProcessBean;
import net.calnovex.mactiviti.bean.TaskBean;
import net.calnovex.mactiviti.bean.TaskListBean;
import net.calnovex.mactiviti.biz.IProcessBiz;
import net.calnovex.mactiviti.biz.IProcessModelDataBiz;
import net.calnovex.mactiviti.biz.ITaskBiz;
import net.calnovex.mactiviti.entity.ProcessModelDataEntity;
import net.calnovex.mactiviti.entity.ProcessModelEntity;
import net.calnovex.organization.utils.DataScopeUtil;

import org.activiti.engine.FormService;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.form.StartFormData;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.history.HistoricDetail;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.history.HistoricVariableUpdate;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.Model;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activitiTaskBizImpl")
@Transactional
public class TaskBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements ITaskBiz {

    @Autowired
    private ProcessEngineFactoryBean processEngineFactory;

    @Autowired
    private ProcessEngine processEngine;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private FormService formService;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private ProcessImageImpl processImage;

    @Autowired
    private IProcessBiz processBiz;
    @Autowired
    private IProcessModelDataBiz processModelDataBiz;

    /**
     * Passes an empty title to the six-argument overload, which stores a title only when it is not
     * blank.
     */
    @Override
    public ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId) {
        return startProcess(user, procDefKey, businessTable, businessId, "");
    }

    @Override
    public ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId, String title) {
        // A fresh mutable map, because the full overload adds title, applyUserId and defKey
        // entries to it.
        Map<String,Object> vars = Maps.newHashMap();
        return startProcess(user, procDefKey, businessTable, businessId, title, vars);
    }

    /**
     * 启动流程
     * @param procDefKey    流程定义Key
     * @param businessTable	业务表编号
     * @param businessId	业务数据编号
     * @param title			流程标题，显示在待办任务标题
     * @param vars			流程变量
     * @return 流程实例
     */
    @Override
    public ProcessInstance startProcess(String user, String procDefKey, String businessTable, String businessId, String title, Map<String,Object> vars) {

        // Sets the engine's authenticated user for the current thread, so the instance started
        // below records this user as its starter.
        identityService.setAuthenticatedUserId(user);

        // A null map is replaced so the puts below cannot fail; a map passed by the caller is
        // written to directly.
        if(vars==null){
            vars = Maps.newHashMap();
        }
        if(!StringUtil.isBlank(title)){
            vars.put("title", title);
        }
        // An applyUserId supplied by the caller wins; the starting user fills it only when it is
        // absent.
        if (!StringUtil.isBlank(user) && vars.get("applyUserId") == null) {
            vars.put("applyUserId", user);
        }
        //查询当前流程
        Model model = repositoryService.createModelQuery().modelKey(procDefKey).latestVersion().singleResult();
        // The model is found by using procDefKey as the model key, latest version only. If no
        // model has that key, model is null and this line throws a NullPointerException before any
        // instance is started.
        vars.put("defKey",model.getName());

        // Starts the latest deployed definition for the key. The business key joins table and id
        // with a colon: table "leave" and id "42" give "leave:42".
        ProcessInstance procIns = runtimeService.startProcessInstanceByKey(procDefKey, businessTable+":"+businessId, vars);

        return procIns;
    }

    /**
     * 启动流程
     * @param procDefId    流程定义ID
     * @param businessTable	业务表编号
     * @param businessId	业务数据编号
     * @param title			流程标题，显示在待办任务标题
     * @param vars			流程变量
     * @return 流程实例
     */
    public ProcessInstance startProcessById(String user, String procDefId, String businessTable, String businessId, String title, Map<String,Object> vars) {
        // Unlike the key-based start, this one targets one exact definition id and adds neither
        // applyUserId nor defKey, only the title when it is not blank.
        identityService.setAuthenticatedUserId(user);

        if(vars==null){
            vars = Maps.newHashMap();
        }
        if(!StringUtil.isBlank(title)){
            vars.put("title", title);
        }
        // Uses the same "table:id" business key format as the key-based start.
        ProcessInstance procIns =  runtimeService.startProcessInstanceById(procDefId, businessTable + ":" + businessId, vars);
        return procIns;
    }

    /**
     * 获得任务列表
     * @param userId 用户id
     * @param procDefKey 流程定义的主键
     * @return
     */
    public EUListBean queryTodo(String userId, String procDefKey){
        // First page of ten tasks, with no group filter.
        return queryTodo(userId, procDefKey, null, 1, 10);
    }

    /**
     * pageNo starts at 1. A blank userId, groupId or procDefKey leaves that filter off, so with
     * all three blank every active task is listed.
     */
    public EUListBean queryTodo(String userId, String procDefKey, String groupId, int pageNo, int pageSize) {

        List<TaskListBean> result = new ArrayList<TaskListBean>();
        // ========================个人任务=============================

        TaskQuery todoTaskQuery = taskService.createTaskQuery().active().includeProcessVariables().orderByTaskCreateTime().desc();
        // Matches tasks assigned to the user as well as tasks that name the user as a candidate.
        if (!StringUtil.isBlank(userId)) {
            todoTaskQuery.taskCandidateOrAssigned(userId);
        }

        if (!StringUtil.isBlank(groupId)) {
            todoTaskQuery.or().taskCandidateGroup(groupId).endOr();
        }

        if (!StringUtil.isBlank(procDefKey)) {
            todoTaskQuery.processDefinitionKey(procDefKey);
            todoTaskQuery.or().processDefinitionKey(procDefKey).endOr();
        }

        // count() runs before listPage, so the total covers every matching task rather than one
        // page.
        EUListBean euListBean = new EUListBean(result, (int) todoTaskQuery.count());


        // Converts the page number to a first-row offset: pageNo 3 with pageSize 10 starts at row
        // 20 and returns up to rows 20 to 29.
        List<Task> todoList = todoTaskQuery.listPage((pageNo - 1) * pageSize, pageSize);
        //把数据转换为Task的Bean
        for (Task task : todoList) {
            TaskListBean _task = new TaskListBean();

            _task.setTaskName(task.getName());
            _task.setAssignee(task.getAssignee());

            _task.setProcessInstanceId(task.getProcessInstanceId());

            _task.setTaskId(task.getId());

            _task.setStartDate(task.getCreateTime());
            // These tasks are still active, so there is no end date.
            _task.setEndDate(null);
            // The display name comes from the "title" process variable, loaded by
            // includeProcessVariables(); when it is missing, Objects.toString yields null instead
            // of the string "null".
            _task.setProcessName(Objects.toString(task.getProcessVariables().get("title"), null));
            result.add(_task);
        }
        return euListBean;

    }
    /**
     * Returns a page of instance variable maps for one process model, under the keys "total" and
     * "rows". startPage and DataScopeUtil.start are called right before the query, and endPage
     * right after it on the same list. The total is taken from endPage.
     */
    public Map getProcessMap(ProcessModelEntity processModelEntity){
        ProcessModelDataEntity processModelDataEntity = new ProcessModelDataEntity();
        processModelDataEntity.setPdId(processModelEntity.getId());
        BasicUtil.startPage();
        DataScopeUtil.start();
        List<ProcessModelDataEntity> list = processModelDataBiz.query(processModelDataEntity);
        //获取分页
        long total = BasicUtil.endPage(list).getTotal();

        List<Map> processData = new ArrayList<>();

        if(!list.isEmpty()){
            // Collecting the ids into a set collapses duplicate instance ids before the history
            // query.
            Set<String> ids = new HashSet<>();
            ids.addAll(list.stream().map(x->x.getProcessInstanceId()).collect(Collectors.toList()));
            HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceIds(ids);
            // One row per historic instance found, newest start first. The number of rows can
            // differ from the number of data records when ids repeat or have no history.
            List<HistoricProcessInstance> processInstances = historicProcessInstanceQuery.includeProcessVariables().orderByProcessInstanceStartTime().desc().list();
            for (HistoricProcessInstance processInstance:processInstances){
                Map<String, Object> processVariables = processInstance.getProcessVariables();
                // "__end" is true once the instance has an end time, that is, it has finished. The
                // flag is written into the map returned for that instance.
                processVariables.put("__end",processInstance.getEndTime()!=null);
                processData.add(processVariables);
            }
        }
        // "total" holds the long page total and "rows" holds the list of variable maps.
        Map map=new HashMap<>();
        map.put("total",total);
        map.put("rows",processData);
        return map;
    }
    /**
     * 获得已办任务列表
     * @param userId
     * @param pageNo      第几页
     * @param pageSize    每页大小
     * @return
     */
    public EUListBean queryTodoed(String userId, String groupId, int pageNo, int pageSize) {
        HistoricTaskInstanceQuery todoedTaskQuery = this.historyService.createHistoricTaskInstanceQuery().taskAssignee(userId).includeProcessVariables().orderByHistoricTaskInstanceEndTime().desc().finished();
        List<HistoricTaskInstance> list = todoedTaskQuery.listPage((pageNo - 1) * pageSize, pageSize);
        List<TaskListBean> taskList = new ArrayList<TaskListBean>();
        // The total comes from the same query, so it counts every finished task of the assignee,
        // not just this page.
        EUListBean euListBean = new EUListBean(taskList, (int) todoedTaskQuery.count());
        //把数据转换为Task的Bean
        for (HistoricTaskInstance task : list) {
            TaskListBean _task = new TaskListBean();
            _task.setTaskName(task.getName());
            _task.setProcessInstanceId(task.getProcessInstanceId());
            _task.setTaskId(task.getId());
            _task.setAssignee(task.getAssignee());
            _task.setStartDate(task.getCreateTime());
            _task.setEndDate(task.getEndTime());
            _task.setProcessName(Objects.toString(task.getProcessVariables().get("title"), null));
            taskList.add(_task);
        }
        return euListBean;
    }

    /**
     * The task is looked up in history, so this also works for tasks that have finished. Its
     * process instance id is then passed on to processBiz.
     */
    public Map<String, Object> queryVariable(String taskId){
        HistoricTaskInstance historicTaskInstance=historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
        return this.processBiz.queryVariable(historicTaskInstance.getProcessInstanceId());
    }


    @Override
    public List<Object[]> query(String category) {
        return null;
    }


    /**
     * Builds one TaskBean per historic task of the instance. Each carries its first comment, start
     * and end times, definition and instance ids, task definition key, assignee, and the variables
     * recorded for that task.
     */
    @Override
    public List<TaskBean> queryHistoryFlow(String processInstanceId) {
        List<TaskBean> taskList = Lists.newArrayList();

        List<HistoricTaskInstance> htiList = historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).list();

        if (htiList != null && htiList.size() > 0) {
            for (HistoricTaskInstance taskInstance : htiList) {
                // Only the first comment whose task id matches is kept; with no comments the
                // bean's comment is left unset.
                List<Comment> comments = taskService.getTaskComments(taskInstance.getId());

                Comment comment = comments.stream().filter(x -> x.getTaskId().equals(taskInstance.getId())).findFirst().orElse(null);

                TaskBean task = new TaskBean();
                task.setId(taskInstance.getId());

                if (comment != null) {
                    task.setComment(comment.getFullMessage());
                }
                task.setName(taskInstance.getName());
                task.setStartDate(taskInstance.getStartTime());
                task.setEndDate(taskInstance.getEndTime());

                ProcessBean process = new ProcessBean();


                task.setProcess(process);

                process.setDefinitionId(taskInstance.getProcessDefinitionId());
                process.setInstanceId(taskInstance.getProcessInstanceId());

                task.setDefKey(taskInstance.getTaskDefinitionKey());

                // A blank assignee, such as on an unclaimed task, leaves the bean's assignee
                // unset.
                if (!StringUtil.isBlank(taskInstance.getAssignee())) {
                    task.setAssignee(taskInstance.getAssignee());
                }

                Map map = new HashMap<>();
                // Variable updates recorded against this task id are collected by name; when a
                // name appears more than once, the later entry in list order overwrites the
                // earlier.
                List<HistoricDetail> details = historyService.createHistoricDetailQuery().taskId(task.getId()).list();
                for (int j = 0; j < details.size(); j++) {
                    HistoricVariableUpdate historicVariableUpdate = (HistoricVariableUpdate) details.get(j);
                    map.put(historicVariableUpdate.getVariableName(), historicVariableUpdate.getValue());
                }
                task.setVars(map);
                taskList.add(task);
            }
        }
        return taskList;

    }

    /**
     * 通过流程定义ID获取流程表单
     * @param procDefId  流程定义ID
     * @param taskDefKey 任务节点KEY
     * @return
     */
    public String getFormKey(String procDefId, String taskDefKey) {
        String formKey = "";
        if (!StringUtil.isBlank(procDefId)) {
            if (!StringUtil.isBlank(taskDefKey)) {
                try {
                    formKey = formService.getTaskFormKey(procDefId, taskDefKey);
                } catch (Exception e) {
                    formKey = "";
                }
            }
            if (StringUtil.isBlank(formKey)) {
                formKey = formService.getStartFormKey(procDefId);
            }
            if (StringUtil.isBlank(formKey)) {
                formKey = "/404";
            }
        }

        return formKey;
    }

    /**
     * 获取流程表单（首节点为申请，节点为审批）
     * @param taskId 流程任务ID
     * @return
     */
    public TaskFormData getFormData(String taskId) {
        return formService.getTaskFormData(taskId);

    }

    public StartFormData getStartData(String procDefId) {
        return formService.getStartFormData(procDefId);
    }


    public ProcessInstance getProcIns(String procInsId) {
        return null;
    }


    /**
     * Searches active tasks only; the result is null when no such task exists.
     */
    public Task getTask(String taskId) {
        return taskService.createTaskQuery().taskId(taskId).singleResult();
    }


    public void deleteTask(String taskId, String deleteReason) {
        taskService.deleteTask(taskId, deleteReason);
    }


    public void claim(String taskId, String userId) {
        taskService.claim(taskId, userId);
    }


    /**
     * A comment is recorded only when both procInsId and comment are non-blank.
     */
    public void complete(String taskId, String procInsId, String comment, Map<String, Object> vars) {

        if (!StringUtil.isBlank(procInsId) && !StringUtil.isBlank(comment)) {
            taskService.addComment(taskId, procInsId, comment);
        }
        if (vars == null) {
            vars = Maps.newHashMap();
        }
        // Stores the variables on the task scope, so they are recorded against this task id.
        // queryHistoryFlow reads them back from there. The same map is passed to complete below as
        // well.
        taskService.setVariablesLocal(taskId, vars);

        // 驳回时会暂时改动缓存中共用的流程定义（ProcessBizImpl.endProcess），完成任务时同样锁住它
        String processDefinitionId = taskService.createTaskQuery().taskId(taskId).singleResult().getProcessDefinitionId();
        // The lock only works because both sides synchronize on the same cached definition object
        // taken from RepositoryServiceImpl.
        synchronized (((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(processDefinitionId)) {
            taskService.complete(taskId, vars);
        }
    }


    /**
     * Completes with no comment, and with a variable map holding only userId when userId is not
     * blank.
     */
    public void completeFirstTask(String procInsId, String userId) {
        completeFirstTask(procInsId, userId, null, null);
    }

    public void completeFirstTask(String procInsId, String userId, String comment, Map<String, Object> vars) {

        // Takes whichever active task the query returns first, with no ordering specified; the
        // result is null when the instance has no active task.
        Task task = taskService.createTaskQuery().processInstanceId(procInsId).active().listPage(0, 1).stream().findFirst().orElse(null);


        // userId is added only when the caller passed no variables; a caller-supplied map is used
        // unchanged.
        if (!StringUtil.isBlank(userId) && vars == null) {
            vars = new HashMap<String, Object>();
            vars.put("userId", userId);
        }
        // With no active task, nothing is completed and no error is raised.
        if (task != null) {
            complete(task.getId(), procInsId, comment, vars);
        }

    }


    /**
     * Uses Activiti delegation: the task keeps its owner while userId becomes the assignee.
     */
    public void delegateTask(String taskId, String userId) {
        taskService.delegateTask(taskId, userId);
    }


    /**
     * Replaces the assignee directly, with no delegation record kept.
     */
    public void transfer(String taskId, String userId) {
        taskService.setAssignee(taskId, userId);
    }

    /**
     * 添加任务意见
     *
     * @param taskId
     * @param procInsId
     * @param comment
     */
    public void addTaskComment(String taskId, String procInsId, String comment) {
        taskService.addComment(taskId, procInsId, comment);

    }


    @Override
    public void taskBack(String procInsId, Map<String, Object> variables) {
        Task task = this.taskService.createTaskQuery().processInstanceId(procInsId).active().singleResult();

    }


    @Override
    public void taskBack(TaskEntity currentTaskEntity, Map<String, Object> variables) {

    }


    @Override
    public void taskForward(String procInsId, Map<String, Object> variables) {

    }


    @Override
    public void taskForward(TaskEntity currentTaskEntity, Map<String, Object> variables) {

    }


    @Override
    public void jumpTask(String procInsId, String targetTaskDefinitionKey,
                         Map<String, Object> variables) {

    }

    public void jumpTask(String procInsId, String currentTaskId, String targetTaskDefinitionKey,
                         Map<String, Object> variables) {


    }


    @Override
    public void jumpTask(TaskEntity currentTaskEntity, String targetTaskDefinitionKey,
                         Map<String, Object> variables) {


    }


    @Override
    public ActivityImpl[] insertTasksAfter(String procDefId, String procInsId, String targetTaskDefinitionKey,
                                           Map<String, Object> variables, String... assignees) {
        return null;
    }


    @Override
    public ActivityImpl[] insertTasksBefore(String procDefId, String procInsId, String targetTaskDefinitionKey,
                                            Map<String, Object> variables, String... assignees) {
        return null;
    }


    @Override
    public ActivityImpl splitTask(String procDefId, String procInsId, String targetTaskDefinitionKey,
                                  Map<String, Object> variables, String... assignee) {
        return null;
    }


    @Override
    public ActivityImpl splitTask(String procDefId, String procInsId, String targetTaskDefinitionKey,
                                  Map<String, Object> variables, boolean isSequential, String... assignees) {
        return null;
    }


    /**
     * needCurrent is passed straight to processImage, which builds the diagram stream for the
     * instance.
     */
    @Override
    public InputStream tracePhoto(String processInstanceId, boolean needCurrent) {
        return processImage.generateStream(processInstanceId, needCurrent);
    }


    @Override
    public ProcessEngine getProcessEngine() {
        return this.processEngine;
    }


    @Override
    protected IBaseDao getDao() {
        return null;
    }

}
