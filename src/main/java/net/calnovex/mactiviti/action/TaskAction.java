/*
 * Spring MVC controller for Activiti workflow tasks under the configured manager path. It reports
 * a process instance's history, variables and first active task, claims and deletes tasks, and
 * returns process diagrams as Base64 text. Plain engine reads go straight to TaskService and
 * HistoryService, and the remaining work is delegated to TaskBizImpl. Every endpoint but
 * auditProcess answers with a ResultData body, while auditProcess renders a view. No state is held
 * between requests beyond the injected beans.
 */
package net.calnovex.mactiviti.action;

import cn.hutool.core.codec.Base64;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calnovex.base.entity.ResultData;
import net.calnovex.basic.util.StringUtil;
import net.calnovex.mactiviti.bean.TaskBean;
import net.calnovex.mactiviti.biz.impl.TaskBizImpl;

import org.activiti.engine.HistoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 任务控制
 */
@Controller
@RequestMapping("${ms.manager.path}/activiti/task")
public class TaskAction extends BaseAction {

    /**
     * Business layer used for the history flow, claiming, diagram streams, deletion and task
     * variables.
     */
    @Autowired
    private TaskBizImpl taskBiz;

    /**
     * Engine task service, used here only to look up the first active task of an instance.
     */
    @Autowired
    private TaskService taskService;

    /**
     * Engine history service, read here for the variables recorded on a process instance.
     */
    @Autowired
    private HistoryService historyService;


    /**
     * 历史轨迹
     *
     * @param procInsId
     * @return
     */
    @GetMapping("/historyFlow")
    @ResponseBody
    public ResultData historyFlow(String procInsId) {
        // The list from the business layer is returned as is, with no filtering or ordering
        // applied here.
        List<TaskBean> list = taskBiz.queryHistoryFlow(procInsId);
        return ResultData.build().success(list);
    }

    @GetMapping("/getVariableByProcInstId")
    @ResponseBody
    public ResultData getVariableByProcInstId(String procInsId) {

        // A missing or blank id is rejected before the engine is touched, so no query runs without
        // an instance id.
        if (StringUtil.isBlank(procInsId)){
            return ResultData.build().error();
        }
        List<HistoricVariableInstance> historicVariables = historyService
                .createHistoricVariableInstanceQuery().processInstanceId(procInsId).list();
        // Keys are variable names, so if the history holds the same name twice, the later entry in
        // the query's list overwrites the earlier one. An instance with no variables yields an
        // empty map and still succeeds.
        Map map=new HashMap();
        for (int i = 0; i < historicVariables.size(); i++) {
            HistoricVariableInstance historicVariable =   historicVariables.get(i);
            map.put(historicVariable.getVariableName(), historicVariable.getValue());
        }

        return ResultData.build().success(map);
    }

    @GetMapping("/getFirstTask")
    @ResponseBody
    public ResultData getFirstTask(String procInsId, HttpServletResponse response, HttpServletRequest request) {
        // listPage(0, 1) asks the engine for at most one active task, so an instance with parallel
        // tasks still returns only one, and an instance with none yields null.
        Task task = taskService.createTaskQuery().processInstanceId(procInsId).active().listPage(0, 1).stream().findFirst().orElse(null);
        if (task != null){
            // Only the id and name are exposed, not the whole Task object.
            Map<String, String> taskMap = new HashMap<>();
            taskMap.put("id", task.getId());
            taskMap.put("name", task.getName());
            return ResultData.build().success(taskMap);
        }
        // An instance with no active task, such as a finished one, is reported as an error.
        return ResultData.build().error();

    }


    /**
     * 签收
     *
     * @param taskId 任务id
     * @param userId 签收人id
     * @return
     */
    @GetMapping("claim")
    @ResponseBody
    public ResultData claim(String taskId, String userId) {
        // Any exception from the claim propagates, so success is returned only when the call
        // completes.
        taskBiz.claim(taskId, userId);
        return ResultData.build().success();
    }

    /**
     * 流程转办交办，暂未实现，直接返回成功
     *
     * @param taskId
     * @param userId
     * @return
     */
    @GetMapping("transfer")
    @ResponseBody
    public ResultData transfer(String taskId, String userId) {

        return ResultData.build().success();
    }

    /**
     * 获取流程图像
     *
     * @param procInsId 流程实例id
     * @return
     * @throws Exception
     */
    @GetMapping("image")
    @ResponseBody
    public ResultData tracePhoto(String procInsId) throws Exception {
        // The call with true runs first, so when both images exist the one with the flag set is at
        // index 0 and the other is at index 1.
        InputStream imageStream = taskBiz.tracePhoto(procInsId, true);
        List images = new ArrayList();
        if (imageStream != null) {
            // hutool reads the whole stream and encodes it as a Base64 string. Blank results are
            // dropped, so the list may hold zero, one or two images.
            String imageCurrentNode = Base64.encode(imageStream);
            if (StringUtils.isNotBlank(imageCurrentNode)) images.add(imageCurrentNode);
        }
        InputStream imageNoCurrentStream = taskBiz.tracePhoto(procInsId, false);
        if (imageNoCurrentStream != null) {
            String imageNoCurrentNode = Base64.encode(imageNoCurrentStream);
            if (StringUtils.isNotBlank(imageNoCurrentNode)) images.add(imageNoCurrentNode);
        }

        return ResultData.build().success(images);
    }

    /**
     * 删除任务
     *
     * @param taskId 任务id
     * @param reason 删除原因
     * @return
     */
    @PostMapping("deleteTask")
    @ResponseBody
    public ResultData deleteTask(String taskId, String reason, RedirectAttributes redirectAttributes) {
        // A blank reason skips the deletion, and the response is success in both cases.
        if (!StringUtils.isBlank(reason)) {
            taskBiz.deleteTask(taskId, reason);
        }
        return ResultData.build().success();
    }

    @RequestMapping("auditProcess")
    public String auditProcess(String procInsId, ModelMap model) {
        // procInsId is handed to the view template unchanged, with no lookup done here.
        model.addAttribute("procInsId", procInsId);
        return "manager/activiti/audit-process";
    }

    @ResponseBody
    @PostMapping("queryVariable")
    public ResultData queryVariable(String taskId) {
        // The task's variables come from the business layer and are returned as a map.
        Map<String, Object> variable = taskBiz.queryVariable(taskId);
        return ResultData.build().success(variable);
    }

}
