/*
 * Manages process models through a web API: listing, viewing, saving, importing, deleting and
 * updating ProcessModelEntity rows via IProcessModelBiz, plus two endpoints that reach the
 * Activiti engine. deploy turns a model's pdTempConfig JSON into a deployed process definition
 * through ProcessBizImpl and writes the definition's id, key and a derived pdConfig back onto the
 * model. getUserTasks later reads that pdConfig, or the __pdConfig variable of a running instance,
 * to describe the task and service nodes of the definition. save, importJson, delete, update and
 * deploy require a permission; the read endpoints and getUserTasks do not.
 */
package net.calnovex.mactiviti.action;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calnovex.base.entity.BaseEntity;
import net.calnovex.base.entity.ResultData;
import net.calnovex.basic.annotation.LogAnn;
import net.calnovex.basic.bean.EUListBean;
import net.calnovex.basic.constant.e.BusinessTypeEnum;
import net.calnovex.basic.util.BasicUtil;
import net.calnovex.basic.util.StringUtil;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.biz.impl.ProcessBizImpl;
import net.calnovex.mactiviti.entity.ProcessModelEntity;
import net.calnovex.mactiviti.util.ActivitiUtil;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.pvm.PvmProcessElement;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import springfox.documentation.annotations.ApiIgnore;

/**
 * 流程模型管理接口
 */
@Api(value = "流程模型管理接口")
@Controller(value = "mactivitiProcessModelAction")
@RequestMapping("/${ms.manager.path}/activiti/processModel")
public class ProcessModelAction extends BaseAction {

    /**
     * Used for the engine-side work: reading a historic process instance in getUserTasks and
     * deploying JSON in deploy.
     */
    @Autowired
    private ProcessBizImpl processBiz;

    /**
     * 流程模型管理业务层
     */
    @Autowired
    private IProcessModelBiz processModelBiz;

    /**
     * Returns the view name of the model management page.
     */
    @GetMapping("/index")
    public String index(HttpServletResponse response, HttpServletRequest request) {
        return "/activiti/process-model/index";
    }

    /**
     * 获取流程模型管理列表
     *
     * @param processModel
     * @param response
     * @param request
     * @param model
     * @param result
     * @return
     */
    @ApiOperation(value = "查询流程模型管理列表接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "pdName", value = "模型名称", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdTable", value = "业务表", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdModelXml", value = "模型xml", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdForm", value = "模型表单", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdJson", value = "字段json", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdConfig", value = "模型配置", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createBy", value = "创建人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createDate", value = "创建时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateBy", value = "修改人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateDate", value = "修改时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "del", value = "删除标记", required = false, paramType = "query"),
        @ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query")
    })
    @RequestMapping(value = "/list", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public ResultData list(@ModelAttribute @ApiIgnore ProcessModelEntity processModel, HttpServletResponse response, HttpServletRequest request, @ApiIgnore ModelMap model, BindingResult result) {
        // startPage is called immediately before query, and endPage is given that query's list to
        // read the total from; keep the three calls in this order.
        BasicUtil.startPage();
        List processModelList = processModelBiz.query(processModel);
        // The total from endPage is cast to int for EUListBean.
        return ResultData.build().success(new EUListBean(processModelList, (int) BasicUtil.endPage(processModelList).getTotal()));
    }

    @GetMapping("/form")
    public String form(@ModelAttribute ProcessModelEntity processModel, HttpServletResponse response, HttpServletRequest request, ModelMap model) {
        // Without an id the form opens empty for a new model; with one, the stored entity is put
        // in the model as processModelEntity.
        if (processModel.getId() != null) {
            // The id is a string on the entity and is parsed here, so a non-numeric id throws
            // NumberFormatException.
            BaseEntity processModelEntity = processModelBiz.getEntity(Integer.parseInt(processModel.getId()));
            model.addAttribute("processModelEntity", processModelEntity);
        }
        return "/activiti/process-model/form";
    }

    /**
     * 获取流程模型管理列表
     *
     * @param processModel
     * @param response
     * @param request
     * @param model
     * @return
     */
    @ApiOperation(value = "获取流程模型管理列表接口")
    @ApiImplicitParam(name = "id", value = "编号", required = true, paramType = "query")
    @GetMapping("/get")
    @ResponseBody
    public ResultData get(@ModelAttribute @ApiIgnore ProcessModelEntity processModel, HttpServletResponse response,
                          HttpServletRequest request, @ApiIgnore ModelMap model) {
        // A missing id yields an error result with no message instead of an exception.
        if (processModel.getId() == null) {
            return ResultData.build().error();
        }
        // The lookup returns BaseEntity and is cast to ProcessModelEntity.
        ProcessModelEntity _processModel = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(processModel.getId()));
        return ResultData.build().success(_processModel);
    }

    /**
     * 新增或修改流程模型管理
     *
     * @param processModel
     * @param response
     * @param request
     * @return
     */
    @ApiOperation(value = "保存流程模型管理列表接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "pdName", value = "模型名称", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdTable", value = "业务表", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdModelXml", value = "模型xml", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdForm", value = "模型表单", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdJson", value = "字段json", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdConfig", value = "模型配置", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createBy", value = "创建人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createDate", value = "创建时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateBy", value = "修改人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateDate", value = "修改时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "del", value = "删除标记", required = false, paramType = "query"),
        @ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query")
    })
    @PostMapping("/save")
    @ResponseBody
    @LogAnn(title = "保存流程模型管理", businessType = BusinessTypeEnum.INSERT)
    @RequiresPermissions("activiti:processModel:save")
    public ResultData save(@ModelAttribute @ApiIgnore ProcessModelEntity processModel, HttpServletResponse response, HttpServletRequest request) {
        // The same bound object passed to saveEntity is returned, so the client sees whatever the
        // business layer set on it.
        processModelBiz.saveEntity(processModel);
        return ResultData.build().success(processModel);
    }

    /**
     * 导入流程
     *
     * @param processModel
     * @return
     */
    @ApiOperation(value = "导入流程模型")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "modelJson", value = "json", required = true, paramType = "query")
    })
    @PostMapping("/importJson")
    @ResponseBody
    @LogAnn(title = "导入", businessType = BusinessTypeEnum.INSERT)
    @RequiresPermissions("activiti:processModel:importJson")
    public ResultData importJson(ProcessModelEntity processModel) {
        // A blank pdJson is rejected with the err.empty message, filled with the localized pd.json
        // label.
        if (StringUtil.isBlank(processModel.getPdJson())) {
            return ResultData.build().error(getResString("err.empty", this.getResString("pd.json")));
        }
        Map map = new HashMap();
        try {
            // Invalid JSON returns the err.error message with the model.json label rather than
            // throwing.
            map = JSONObject.parseObject(processModel.getPdJson(), Map.class);
        } catch (Exception e) {
            return ResultData.build().error(getResString("err.error", this.getResString("model.json")));
        }
        // The parsed map and the manager from the session go to importModel, which builds the
        // entity returned to the client.
        ProcessModelEntity processModelEntity = processModelBiz.importModel(processModel, map, getManagerBySession());
        return ResultData.build().success(processModelEntity);
    }

    /**
     * 批量删除流程模型管理
     *
     * @param processModels 模型对象
     * @param response      响应对象
     * @param request       请求对象
     * @return
     */
    @ApiOperation(value = "批量删除流程模型管理列表接口")
    @PostMapping("/delete")
    @ResponseBody
    @LogAnn(title = "删除流程模型管理", businessType = BusinessTypeEnum.DELETE)
    @RequiresPermissions("activiti:processModel:del")
    public ResultData delete(@RequestBody List<ProcessModelEntity> processModels, HttpServletResponse response, HttpServletRequest request) {
        // Only the id of each body object is used; the array has one slot per element, so an empty
        // list yields an empty array.
        int[] ids = new int[processModels.size()];
        for (int i = 0; i < processModels.size(); i++) {
            // All ids are parsed before delete is called, so one non-numeric id aborts the request
            // before any row is removed.
            ids[i] = Integer.parseInt(processModels.get(i).getId());
        }
        processModelBiz.delete(ids);
        return ResultData.build().success();
    }

    /**
     * 更新流程模型管理
     *
     * @param processModel
     * @param response
     * @param request
     * @return
     */
    @ApiOperation(value = "更新流程模型管理列表接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", value = "编号", required = true, paramType = "query"),
        @ApiImplicitParam(name = "pdName", value = "模型名称", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdTable", value = "业务表", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdModelXml", value = "模型xml", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdForm", value = "模型表单", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdJson", value = "字段json", required = false, paramType = "query"),
        @ApiImplicitParam(name = "pdConfig", value = "模型配置", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createBy", value = "创建人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "createDate", value = "创建时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateBy", value = "修改人", required = false, paramType = "query"),
        @ApiImplicitParam(name = "updateDate", value = "修改时间", required = false, paramType = "query"),
        @ApiImplicitParam(name = "del", value = "删除标记", required = false, paramType = "query"),
        @ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query")
    })
    @PostMapping("/update")
    @ResponseBody
    @LogAnn(title = "更新流程模型管理", businessType = BusinessTypeEnum.UPDATE)
    @RequiresPermissions("activiti:processModel:update")
    public ResultData update(@ModelAttribute @ApiIgnore ProcessModelEntity processModel, HttpServletResponse response, HttpServletRequest request) {
        // Returns the bound object passed to updateEntity, as save does.
        processModelBiz.updateEntity(processModel);
        return ResultData.build().success(processModel);
    }

    /**
     * Lists the task and service nodes of a process definition together with their configured
     * settings.
     */
    @PostMapping("/getUserTasks")
    @ApiOperation(value = "获取任务节点信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "requestMap", value = "表单对象", required = true, paramType = "query")
    })
    @ResponseBody
    public ResultData getUserTasks(@RequestBody Map requestMap) {
        // Either processDefinitionKey or procInsId is required; when both are sent, procInsId
        // decides the definition.
        Object processDefinitionKeyValue = requestMap.get("processDefinitionKey");
        String processDefinitionKey = processDefinitionKeyValue == null ? null : processDefinitionKeyValue.toString();
        Object procInsId = requestMap.get("procInsId");
        // A blank key with no instance id is an error, and the message names processDefinitionKey
        // only.
        if (StrUtil.isBlank(processDefinitionKey) && procInsId == null) {
            return ResultData.build().error(getResString("err.empty", "processDefinitionKey"));
        }
        String processDefinitionId = "";
        String pdConfig = "";
        if (procInsId != null) {
            // For a started instance, the definition id and the node configuration both come from
            // the engine's history, the configuration being the __pdConfig process variable.
            HistoricProcessInstance processInstance = processBiz.getProcessById(procInsId.toString());
            processDefinitionId = processInstance.getProcessDefinitionId();
            pdConfig = processInstance.getProcessVariables().get("__pdConfig").toString();
        } else {
            // Otherwise the model is looked up by its definition key; its pdConfig is the one
            // written by deploy below.
            ProcessModelEntity processModel = new ProcessModelEntity();
            processModel.setProcessDefinitionKey(processDefinitionKey);
            ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(processModel);
            processDefinitionId = processModelEntity.getProcessDefinitionId();
            pdConfig = processModelEntity.getPdConfig();
        }
        // requestMap is passed along as well, so the same body that carries the ids also reaches
        // getAllDefinition.
        List<PvmProcessElement> allDefinition = ActivitiUtil.getAllDefinition(processDefinitionId, requestMap);
        // A copy is needed because pdConfig is assigned more than once and lambdas may only
        // capture effectively final locals.
        String finalPdConfig = pdConfig;
        // Each element id is resolved against the configuration by getNode; null results are
        // dropped.
        List<JSONObject> collect = allDefinition.stream().map(x -> processModelBiz.getNode(x.getId(), finalPdConfig)).filter(x -> {
            if (x == null) {
                return false;
            } else {
                String id = x.getString("id");
                // Only nodes whose id starts with task or service are kept: of task1, service2 and
                // gateway3, the first two are returned.
                if (id.startsWith("task")) {
                    return true;
                }
                if (id.startsWith("service")) {
                    return true;
                }
                return false;
            }
        }).collect(Collectors.toList());
        return ResultData.build().success(collect);
    }

    /**
     * Publishes a model: the draft in pdTempConfig is deployed to the engine and the model is
     * updated to point at the new definition.
     */
    @PostMapping("/deploy")
    @ApiOperation(value = "发布模型")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", value = "id", required = true, paramType = "query")
    })
    @ResponseBody
    @RequiresPermissions("activiti:processModel:deploy")
    public ResultData deploy(String id) {
        // A blank id is rejected before the try, so it gets err.empty instead of deploy.error.
        if (StrUtil.isBlank(id)) {
            return ResultData.build().error(getResString("err.empty", "id"));
        }
        try {
            ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(id));
            // A model with no draft configuration cannot be deployed.
            if (StrUtil.isBlank(processModelEntity.getPdTempConfig())) {
                return ResultData.build().error(getResString("deploy.error"));
            }
            HashMap config = CollUtil.newHashMap();
            // nodes starts empty and is stored in config only after deployJson has received it.
            List nodes = new ArrayList();
            JSONObject object = JSON.parseObject(processModelEntity.getPdTempConfig());
            // deployJson receives the whole parsed draft and returns the deployed definition whose
            // id and key are copied onto the model.
            ProcessDefinition processDefinition = processBiz.deployJson(object, nodes);
            config.put("config", nodes);
            // vars and conditionField are copied from the draft unchanged; getJSONArray gives null
            // for an absent key.
            config.put("vars", object.getJSONArray("vars"));
            config.put("conditionField", object.getJSONArray("conditionField"));
            //流程配置
            processModelEntity.setProcessDefinitionId(processDefinition.getId());
            processModelEntity.setProcessDefinitionKey(processDefinition.getKey());
            // pdConfig becomes a JSON object with the keys config, vars and conditionField, which
            // getUserTasks reads back.
            processModelEntity.setPdConfig(JSON.toJSONString(config));
            processModelBiz.updateEntity(processModelEntity);
            return ResultData.build().success(processModelEntity);
        } catch (Exception e) {
            e.printStackTrace();
            return ResultData.build().error(getResString("deploy.error"));
        }

    }

}
