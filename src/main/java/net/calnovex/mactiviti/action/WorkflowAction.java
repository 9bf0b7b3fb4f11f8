/*
 * Serves the workflow pages and JSON endpoints built on Activiti and the process-model tables. It
 * starts processes, completes tasks, lists to-do and done work, and turns deployed definitions
 * into editable models. A process model row holds pdConfig (node settings) and pdForm (a
 * FreeMarker form, its rules and its default data). apply puts both into the request map it hands
 * to workflowBiz.apply. The history and approval pages read the same keys back from the process
 * instance variables. Those pages rebuild the form through getTemplateBean and rendering, then let
 * customView swap in an alternative template only when that template can be loaded.
 */
package net.calnovex.mactiviti.action;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.calnovex.base.entity.ResultData;
import net.calnovex.base.util.JSONObject;
import net.calnovex.basic.bean.EUListBean;
import net.calnovex.basic.exception.BusinessException;
import net.calnovex.basic.util.BasicUtil;
import net.calnovex.basic.util.SpringUtil;
import net.calnovex.basic.util.StringUtil;
import net.calnovex.mactiviti.bean.TemplateBean;
import net.calnovex.mactiviti.biz.IProcessBiz;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.biz.IProcessModelDataBiz;
import net.calnovex.mactiviti.biz.ITaskBiz;
import net.calnovex.mactiviti.biz.IWorkflowBiz;
import net.calnovex.mactiviti.entity.ProcessModelDataEntity;
import net.calnovex.mactiviti.entity.ProcessModelEntity;
import net.calnovex.mactiviti.exception.ActivitiException;
import net.calnovex.organization.utils.DataScopeUtil;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerProperties;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfig;

/**
 * Routes live under the configured manager path. getUserId and getUserName are overridden so that
 * every workflow call here acts as the manager in the current session.
 */
@Controller("mactivitiWorkflowAction")
@RequestMapping("/${ms.manager.path}/activiti/workflow")
public class WorkflowAction extends BaseActivitiAction {

	/**
	 * Runs the apply and complete steps once this controller has validated and enriched the
	 * request map.
	 */
	@Autowired
	private IWorkflowBiz workflowBiz;

	/**
	 * Handles the to-do and done queries, the first-task completion and the process-map data.
	 */
	@Autowired
	private ITaskBiz taskBiz;

	/**
	 * Used with Hutool Db to read rows straight from a model's business table, whose name comes
	 * from pdTable.
	 */
	@Autowired
	private DataSource dataSource;

	@Autowired
	private RuntimeService runtimeService;

	@Autowired
	private HistoryService historyService;

	/**
	 * Reads deployed definitions and their BPMN resources, creates deployments and stores editor
	 * models.
	 */
	@Autowired
	private RepositoryService repositoryService;

	/**
	 * Looks up live tasks by id or by process instance; a task that is finished no longer appears
	 * here.
	 */
	@Autowired
	private TaskService taskService;

	/**
	 * Supplies historic process instances, whose variables carry __pdConfig and __pdForm, and raw
	 * definition resources.
	 */
	@Autowired
	private IProcessBiz processBiz;

	/**
	 * Holds the link rows that tie a business record (pdId plus businessId) to a process instance.
	 */
	@Autowired
	private IProcessModelDataBiz processModelDataBiz;

	/**
	 * Loads model entities by id or by example, and extracts node config, variable lists and paged
	 * SQL results from pdConfig.
	 */
	@Autowired
	private IProcessModelBiz processModelBiz;

	/**
	 * 获取流程图
	 */
	@GetMapping("/processList")
	@ResponseBody
	public ResultData processList(ProcessModelEntity processModel) {
		// Either the definition key or the id is enough, because getEntity matches by example on
		// whichever fields are set.
		if (StringUtil.isBlank(processModel.getProcessDefinitionKey())
				&& StringUtil.isBlank(processModel.getId())) {
			return ResultData.build().error(
					getResString("err.empty", new String[]{getResString("id")}));
		}
		//获取中间表信息
		// 流程key
		ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(processModel);
		// The map built by taskBiz is returned unchanged as the response payload.
		Map processData = taskBiz.getProcessMap(processModelEntity);
		// 返回信息
		return ResultData.build().success(processData);
	}

	/**
	 * 自定义我的申请页面
	 */
	@GetMapping("process")
	public String process(ProcessModelEntity processModel, Model model) {

		if (StringUtil.isBlank(processModel.getProcessDefinitionKey())
				&& StringUtil.isBlank(processModel.getId())) {
			throw new BusinessException(
					getResString("err.empty", new String[]{getResString("id")}));
		}

		ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(processModel);
		// pdJson is a JSON array of field descriptors, each with at least tableShow and sort.
		List<JSONObject> fields = JSON
				.parseArray(processModelEntity.getPdJson(), JSONObject.class);
		// Only fields flagged tableShow become list columns.
		List<JSONObject> tableColumns = fields.stream().filter(x -> x.getBoolean("tableShow"))
				.collect(Collectors.toList());
		// Columns are ordered ascending by their integer sort value, so sorts 3, 1, 2 display as
		// 1, 2, 3.
		tableColumns.sort(Comparator.comparing(a -> a.getInteger("sort")));
		model.addAttribute("tableColumns", tableColumns);
		model.addAttribute("processModel", processModel);
		// A model of type "new" gets the generic process list page; any other type gets the
		// business-table list.
		if ("new".equals(processModelEntity.getPdType())) {
			return "/activiti/workflow/process";
		}
		return "/activiti/workflow/business-list";
	}

	/**
	 * 完成任务
	 */
	@PostMapping("/completeTask")
	@ResponseBody
	public ResultData completeTask(@RequestBody Map requestMap) {
		try {
			// The client's copies of the stored config and form are removed so they never reach
			// workflowBiz.complete along with the submitted fields.
			if (requestMap.containsKey("__pdConfig")) {
				requestMap.remove("__pdConfig");
			}
			if (requestMap.containsKey("__pdForm")) {
				requestMap.remove("__pdForm");
			}
			// __taskId, __procInsId and __comment must all be present; a missing key throws inside
			// the try and yields the generic error result.
			String taskId = requestMap.get("__taskId").toString();
			String procInsId = requestMap.get("__procInsId").toString();
			String approvalComment = requestMap.get("__comment").toString();
			// Confirms the task is still active; a finished or unknown id returns the task.not
			// message instead of completing anything.
			Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
			if (ObjectUtil.isNull(task)) {
				return ResultData.build().error(getResString("task.not"));
			}
			// The approver's display name is added only after validation and travels with the form
			// fields into complete.
			requestMap.put("__userName", getUserName());
			this.workflowBiz.complete(taskId, procInsId, approvalComment, requestMap, task);
			return ResultData.build().success();
		} catch (Exception e) {
			e.printStackTrace();
			return ResultData.build().error();
		}
	}

	/**
	 * 完成第一个任务
	 */
	@PostMapping("/completeFirstTask")
	@ResponseBody
	public ResultData completeFirstTask(String procInsId, String userId, HttpServletResponse response,
										HttpServletRequest request) {
		try {
			// Variables are built from the current request parameters, with the caller's user name
			// added.
			Map<String, Object> variables = BasicUtil.assemblyRequestMap();
			variables.put("userName", getUserName());
			this.taskBiz.completeFirstTask(procInsId, userId, null, variables);
			return ResultData.build().success();
		} catch (Exception e) {
			e.printStackTrace();
			return ResultData.build().error();
		}
	}

	/**
	 * 查询第一个任务（创建）
	 */
	@GetMapping("/getFirstTask")
	@ResponseBody
	public ResultData getFirstTask(String procInsId, HttpServletResponse response, HttpServletRequest request) {

		// listPage(0, 1) fetches at most one active task, so with several parallel active tasks
		// only the first one returned is reported.
		Task task = this.taskService.createTaskQuery().processInstanceId(procInsId).active().listPage(0, 1).stream().findFirst().orElse(null);
		// No active task, for example because the instance has ended, gives an error result with
		// no data.
		if (task != null) {
			Map<String, String> taskMap = new HashMap<>();
			taskMap.put("id", task.getId());
			taskMap.put("name", task.getName());
			return ResultData.build().success(taskMap);
		} else {
			return ResultData.build().error();
		}
	}

	/**
	 * 待办任务列表
	 */
	@GetMapping("/todoList")
	@ResponseBody
	public ResultData todoList(HttpServletResponse response, HttpServletRequest request) {

		// Page number and size are read from the current request; the two null filters leave the
		// query unrestricted beyond the user.
		EUListBean list = this.taskBiz
				.queryTodo(getUserId(), null, null, BasicUtil.getPageNo(), BasicUtil.getPageSzie());
		return ResultData.build().success(list);
	}

	/**
	 * 待办任务页面
	 */
	@GetMapping("todo")
	public String todo() {
		return "/activiti/workflow/todo";
	}

	/**
	 * 已办任务页面
	 */
	@GetMapping("todoed")
	public String todoed() {
		return "/activiti/workflow/todoed";
	}

	/**
	 * 已办任务列表
	 */
	@GetMapping("/todoedList")
	@ResponseBody
	public ResultData todoedList(HttpServletResponse response, HttpServletRequest request) {

		// Done tasks of the session user, paged from request parameters like the to-do list.
		EUListBean taskList = this.taskBiz
				.queryTodoed(getUserId(), "1", BasicUtil.getPageNo(), BasicUtil.getPageSzie());
		return ResultData.build().success(taskList);
	}

	/**
	 * 转换为模型
	 *
	 * @param procDefId 流程编号
	 * @return
	 */
	@GetMapping(value = "convertToModel")
	@ResponseBody
	public ResultData convertToModel(String procDefId, RedirectAttributes redirectAttributes)
			throws UnsupportedEncodingException, XMLStreamException {
		// Finds the deployed definition whose BPMN XML is turned back into an editable model.
		ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
				.processDefinitionId(procDefId).singleResult();
		// Reads the BPMN XML stored with the deployment under the definition's resource name.
		InputStream bpmnStream = repositoryService
				.getResourceAsStream(processDefinition.getDeploymentId(),
						processDefinition.getResourceName());
		XMLInputFactory xif = XMLInputFactory.newInstance();
		InputStreamReader in = new InputStreamReader(bpmnStream, "UTF-8");
		XMLStreamReader xtr = xif.createXMLStreamReader(in);
		// The XML is parsed into a BpmnModel and then converted to the editor's JSON form, which
		// becomes the model source.
		BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
		BpmnJsonConverter converter = new BpmnJsonConverter();
		ObjectNode modelNode = converter.convertToJson(bpmnModel);
		org.activiti.engine.repository.Model modelData = repositoryService.newModel();
		modelData.setKey(processDefinition.getKey());
		modelData.setName(processDefinition.getResourceName());
		modelData.setCategory(processDefinition.getCategory());
		modelData.setDeploymentId(processDefinition.getDeploymentId());
		// Version is one more than the number of models that already share the key, e.g. two
		// existing models give version 3.
		modelData.setVersion((int) repositoryService.createModelQuery().modelKey(modelData.getKey())
				.count() + 1);

		// Meta info carries the definition's name and description, with the new version as
		// revision.
		ObjectNode modelObjectNode = new ObjectMapper().createObjectNode();
		modelObjectNode.put("name", processDefinition.getName());
		modelObjectNode.put("revision", modelData.getVersion());
		modelObjectNode.put("description", processDefinition.getDescription());
		modelData.setMetaInfo(modelObjectNode.toString());
		// The model is saved first because Activiti assigns its id on save, and
		// addModelEditorSource needs that id.
		repositoryService.saveModel(modelData);
		// The editor JSON is stored as UTF-8 bytes.
		repositoryService
				.addModelEditorSource(modelData.getId(), modelNode.toString().getBytes("utf-8"));
		return ResultData.build().success();
	}

	/**
	 * 申请审批页面
	 *
	 * @param processModel
	 * @param response
	 * @param request
	 * @param model
	 * @return
	 */
	@GetMapping("/applyForm")
	@ApiOperation(value = "发起审批页面")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "id", value = "id", required = true, paramType = "query"),
	})
	public String applyForm(@ModelAttribute ProcessModelEntity processModel, HttpServletResponse response,
							HttpServletRequest request, ModelMap model) throws IOException, TemplateException {

		// Without an id the page renders with none of the form attributes set.
		if (processModel.getId() != null) {
			// The id must be numeric, since it is parsed as an integer before the lookup.
			processModel = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(processModel.getId()));
			// A model without a definition key has not been deployed, so no process can be started
			// from it.
			if (StrUtil.isBlank(processModel.getProcessDefinitionKey())) {
				throw new BusinessException(getResString("dont.deploy"));
			}
			model.put("processDefinitionKey", processModel.getProcessDefinitionKey());

			com.alibaba.fastjson.JSONObject pdConfig = (com.alibaba.fastjson.JSONObject) JSON
					.parse(processModel.getPdConfig());
			// conditionField from pdConfig is exposed to both the page and the form template.
			JSONArray conditionField = pdConfig.getJSONArray("conditionField");
			model.put("conditionField", conditionField);

			com.alibaba.fastjson.JSONObject pdFormObject = com.alibaba.fastjson.JSONObject
					.parseObject(processModel.getPdForm());
			// The start node's formConfig controls how the form is shown when applying.
			model.put("formConfig",
					processModelBiz.getNode("startNode", processModel.getPdConfig())
							.getJSONObject("formConfig"));

			// The ModelMap is the FreeMarker root, so the form template sees processDefinitionKey,
			// conditionField, formConfig and the defaultFormConfig added by rendering.
			String form = this.rendering(model, pdFormObject.getString("form"));

			TemplateBean templateBean = new TemplateBean();
			templateBean.setForm(form);
			templateBean.setRules(pdFormObject.getString("rules"));
			String data = pdFormObject.getString("data");
			// The outer braces of the data JSON are dropped and a comma is appended, e.g. {"a":1}
			// becomes "a":1, and {} becomes a lone comma.
			templateBean.setData(data.substring(1, data.length() - 1) + ",");

			model.put("template", templateBean);

		}
		return "/activiti/workflow/apply-form";
	}

	@GetMapping("/{id}/applyForm")
	@ApiOperation(value = "业务数据发起审批页面")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "id", value = "id", required = true, paramType = "query"),
			@ApiImplicitParam(name = "businessId", value = "业务id", required = true, paramType = "query"),
	})
	public String applyForm(@PathVariable String id, String businessId, HttpServletResponse response,
							HttpServletRequest request, ModelMap model) throws IOException, TemplateException, SQLException {

		// The path id is the numeric model id; its definition key must exist, as in the
		// query-parameter variant.
		ProcessModelEntity processModel = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(id));
		if (StrUtil.isBlank(processModel.getProcessDefinitionKey())) {
			throw new BusinessException(getResString("dont.deploy"));
		}

		// The table name is formatted into the SQL text from pdTable, while businessId is bound as
		// a parameter.
		String sql = "select * from {} where id=?";
		Entity entity = Db.use(dataSource).queryOne(
				StrUtil.format(sql, processModel.getPdTable()), businessId);
		//表中的字段对应流程表单映射的字段
		Map fieldMap = processModel.getFieldMap();
		Map entityMap = new HashMap<String, Object>();
		// Only columns present in the row are copied, e.g. {"title":"name"} with a row where name
		// is "x" gives title = "x".
		fieldMap.forEach((k, v) -> {
			if (entity.containsKey(v)) {
				entityMap.put(k, entity.get(v));
			}
		});
		// Other request parameters are added after the row values, so a parameter with the same
		// key replaces the column value; id and businessId are excluded.
		Map<String, Object> requestMap = BasicUtil.assemblyRequestMap();
		requestMap.forEach((k, v) -> {
			if (!"id".equals(k) && !"businessId".equals(k)) {
				entityMap.put(k, v);
			}
		});

		model.put("processDefinitionKey", processModel.getProcessDefinitionKey());
		com.alibaba.fastjson.JSONObject pdConfig = (com.alibaba.fastjson.JSONObject) JSON
				.parse(processModel.getPdConfig());
		JSONArray conditionField = pdConfig.getJSONArray("conditionField");
		model.put("conditionField", conditionField);
		// The page receives the business row's own id column, not the model id.
		model.put("id", entity.get("id"));
		model.put("formConfig",
				processModelBiz.getNode("startNode", processModel.getPdConfig())
						.getJSONObject("formConfig"));

		// The mapped row values are merged into the form's default data before rendering.
		TemplateBean templateBean = getTemplateBean(model, entityMap, processModel.getPdForm(), processModel.getPdConfig());

		model.put("template", templateBean);

		// applyAction may name a custom view, which is used only if customView can load it.
		if (requestMap.containsKey("applyAction")) {
			return customView(requestMap.get("applyAction"), "/activiti/workflow/apply-form");
		}

		return "/activiti/workflow/apply-form";
	}


	/**
	 * 提交审批
	 *
	 * @param requestMap 参数
	 * @return
	 */
	@PostMapping("/apply")
	@ApiOperation(value = "提交审批接口")
	@ApiImplicitParams({@ApiImplicitParam(name = "__processDefinitionKey", value = "流程编号，发布流程会自动生成该值", required = true, paramType = "query"),
			@ApiImplicitParam(name = "__taskAction", value = "自定义审批页面路径,需要显示业务数据", required = false, paramType = "query"),
			@ApiImplicitParam(name = "__historyAction", value = "自定义审批历史页面", required = false, paramType = "query"),
			@ApiImplicitParam(name = "__name", value = "任务名称", required = false, paramType = "query")
	})
	@org.springframework.web.bind.annotation.ResponseBody
	public ResultData apply(@RequestBody Map requestMap) {
		// __processDefinitionKey is required; the model is then looked up by that key alone.
		String processDefinitionKey = requestMap.get("__processDefinitionKey").toString();
		ProcessModelEntity processModel = new ProcessModelEntity();
		processModel.setProcessDefinitionKey(processDefinitionKey);
		ProcessModelEntity processModelEntity = (ProcessModelEntity) processModelBiz.getEntity(processModel);
		// A model without a process definition id has not been deployed, so the request is
		// rejected before anything starts.
		if (StrUtil.isBlank(processModelEntity.getProcessDefinitionId())) {
			return ResultData.build().error(
					getResString("err.empty", new String[]{"ProcessDefinitionId"}));
		}
		try {

			// Applicant name, stored config and stored form are added, so the started process
			// carries them with the submitted fields.
			requestMap.put("__applyName", getUserName());
			//流程配置
			requestMap.put("__pdConfig", processModelEntity.getPdConfig());
			requestMap.put("__pdForm", processModelEntity.getPdForm());
			ProcessModelDataEntity processModelDataEntity = this.workflowBiz
					.apply(processModelEntity, getUserId(), requestMap);
			return ResultData.build().success(processModelDataEntity);
		} catch (ActivitiException e) {
			return ResultData.build().error(e.getMessage());

		} catch (Exception e) {
			e.printStackTrace();
			return ResultData.build().error(getResString("apply.error"));
		}

	}

	/**
	 * 业务数据列表
	 *
	 * @param processModel 参数
	 * @return
	 */
	@PostMapping("/businessApplyList")
	@ApiOperation(value = "业务数据列表")
	@ResponseBody
	public ResultData businessApplyList(ProcessModelEntity processModel) throws SQLException {

		// The id must be present and numeric.
		if (processModel.getId() == null) {
			return ResultData.build().error(
					getResString("err.empty", new String[]{"id"}));
		}

		processModel = (ProcessModelEntity) processModelBiz.getEntity(Integer.parseInt(processModel.getId()));
		if (processModel == null) {
			return ResultData.build().error(
					getResString("err.not.exist", new String[]{"model"}));
		}

		// A left join keeps business rows with no process, whose process columns come back null;
		// pd_id ties the link rows to this model.
		String sql = "select tb.*,mpdl.process_instance_id,mpdl.apply_user,mpdl.process_title from {} as tb " +
				"left join mactiviti_process_model_data as mpdl on tb.id=mpdl.business_id and mpdl.pd_id={}";
		// Both the table name and the model id are formatted into the SQL text.
		sql = StrUtil.format(sql, processModel.getPdTable(), processModel.getId());

		// PageHelper applies paging and ordering to the next query run on the thread, so
		// startPage, orderBy and DataScopeUtil.start must come right before selectBySql.
		BasicUtil.startPage();
		PageHelper.orderBy("id desc");
		DataScopeUtil.start();
		List list = processModelBiz.selectBySql(sql);
		// endPage wraps the list so the total covers all matching rows, not just this page.
		PageInfo pageInfo = BasicUtil.endPage(list);
		return ResultData.build().success(new EUListBean(pageInfo.getList(), (int) pageInfo.getTotal()));
	}


	/**
	 * 显示流程图
	 *
	 * @param procInsId 参数
	 * @return
	 */
	@GetMapping("/displayProcess")
	@ApiOperation(value = "查看流程图")
	public String displayProcess(String procInsId) throws SQLException {

		return "/activiti/workflow/display-process";
	}


	/**
	 * 历史详情
	 *
	 * @param procInsId 流程实例Id
	 * @return
	 */
	@GetMapping("/history")
	@ApiOperation(value = "历史详情页面")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "procInsId", value = "流程实例Id", required = true, paramType = "query")
	})
	public String history(String procInsId, HttpServletRequest request, ModelMap model)
			throws IOException, TemplateException {

		// A blank procInsId gives the default history view with no form data.
		if (StringUtils.isNotEmpty(procInsId)) {
			// The historic instance supplies both the definition key and the variables saved at
			// apply time.
			HistoricProcessInstance processInstance = processBiz.getProcessById(procInsId);
			model.addAttribute("processDefinitionKey", processInstance.getProcessDefinitionKey());
			model.addAttribute("procInsId", procInsId);

			Map<String, Object> processVariables = processInstance.getProcessVariables();
			// __pdConfig was added to the request map at apply; the "end" node's formConfig
			// governs the history display.
			String pdConfig = processVariables.get("__pdConfig").toString();
			model.put("formConfig", processModelBiz.getNode("end", pdConfig)
					.getJSONObject("formConfig"));

			// Process variables are merged into the form data, so the form shows the values
			// actually submitted.
			TemplateBean templateBean = getTemplateBean(model, processVariables, processVariables.get("__pdForm").toString(), pdConfig);

			model.put("template", templateBean);
			// __historyAction, if set at apply, names an alternative history view that is used
			// only when its template exists.
			if (processVariables.containsKey("__historyAction")) {
				return customView(processVariables.get("__historyAction"), "/activiti/workflow/history");
			}
		}
		return "/activiti/workflow/history";
	}


	@GetMapping("/{id}/businessHistory")
	@ApiOperation(value = "历史详情页面")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "procInsId", value = "流程实例Id", required = true, paramType = "query")
	})
	public String businessHistory(@PathVariable String id, String businessId, ModelMap model)
			throws IOException, TemplateException {

		// Finds the link row for this model id and business record to learn its process instance.
		ProcessModelDataEntity processModelDataEntity = new ProcessModelDataEntity();
		processModelDataEntity.setPdId(id);
		processModelDataEntity.setBusinessId(businessId);
		processModelDataEntity = (ProcessModelDataEntity) processModelDataBiz.getEntity(processModelDataEntity);

		// With no link row the default history view is returned with no form data.
		if (processModelDataEntity != null) {
			HistoricProcessInstance processInstance = processBiz
					.getProcessById(processModelDataEntity.getProcessInstanceId());
			model.addAttribute("processDefinitionKey", processInstance.getProcessDefinitionKey());
			model.addAttribute("procInsId", processInstance.getId());

			Map<String, Object> processVariables = processInstance.getProcessVariables();
			String pdConfig = processVariables.get("__pdConfig").toString();
			model.put("formConfig", processModelBiz.getNode("end", pdConfig)
					.getJSONObject("formConfig"));

			TemplateBean templateBean = getTemplateBean(model, processVariables, processVariables.get("__pdForm").toString(), pdConfig);

			model.put("template", templateBean);
			if (processVariables.containsKey("__historyAction")) {
				return customView(processVariables.get("__historyAction"), "/activiti/workflow/history");
			}
		}
		return "/activiti/workflow/history";
	}

	/**
	 * 自定义页面，只能是模板目录中的模板，否则用默认页面
	 */
	private String customView(Object view, String defaultView) {
		try {
			// The view is probed as a template name plus the configured FreeMarker suffix; e.g.
			// "/a/b" is looked up as "/a/b" + suffix.
			SpringUtil.getBean(FreeMarkerConfig.class).getConfiguration()
					.getTemplate(view + SpringUtil.getBean(FreeMarkerProperties.class).getSuffix());
			// The view name is returned without the suffix, which the view resolver adds.
			return view.toString();
		} catch (IOException e) {
			// Any IOException, including a template that cannot be found, falls back to the
			// default view.
			return defaultView;
		}
	}

	/**
	 * 渲染
	 */
	private String rendering(Map root, String content) throws IOException, TemplateException {
		// defaultFormConfig is written into the caller's map, so it also stays in the model of the
		// page being returned.
		HashMap<Object, Object> formConfig = CollUtil.newHashMap();
		formConfig.put("attr", "readonly");
		root.put("defaultFormConfig", formConfig);

		StringWriter writer = new StringWriter();
		// A fresh FreeMarker Configuration is built on each call, apart from the one Spring uses
		// for views.
		FreeMarkerConfigurationFactory factory = new FreeMarkerConfigurationFactory();
		StringTemplateLoader stringLoader = new StringTemplateLoader();

		Configuration cfg = factory.createConfiguration();

		// The form source is registered under the fixed name "custom" and loaded back through the
		// string loader.
		stringLoader.putTemplate("custom", content);
		// Number format "#" prints numbers without grouping separators, e.g. 1234567 rather than
		// 1,234,567.
		cfg.setNumberFormat("#");
		cfg.setTemplateLoader(stringLoader);
		// If loading or processing fails, the error is logged and the original template text is
		// returned unrendered.
		try {
			Template template = cfg.getTemplate("custom", "utf-8");
			try {
				template.process(root, writer);
				content = writer.toString();
			} catch (TemplateException e) {
				e.printStackTrace();
				LOG.error("错误", e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			LOG.error("错误", e);
		}
		return content;
	}

	/**
	 * 审批表单页面
	 *
	 * @param procInsId 流程实例Id
	 * @param taskId    任务Id
	 * @return
	 */
	@GetMapping("/acceptForm")
	@ApiOperation(value = "审批表单页面")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "procInsId", value = "流程实例Id", required = true, paramType = "query"),
			@ApiImplicitParam(name = "taskId", value = "任务Id", required = true, paramType = "query")
	})
	public String acceptForm(String procInsId, String taskId, HttpServletRequest request, ModelMap model)
			throws IOException, TemplateException {

		// A blank procInsId gives the default approval view with no form data.
		if (StringUtils.isNotEmpty(procInsId)) {
			HistoricProcessInstance processInstance = processBiz.getProcessById(procInsId);

			Map<String, Object> processVariables = processInstance.getProcessVariables();
			String pdConfig = processVariables.get("__pdConfig").toString();
			// A null task means it is finished or unknown, so the read-only history layout for the
			// "end" node is shown instead.
			Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
			if (task == null) {
				model.addAttribute("processDefinitionKey", processInstance.getProcessDefinitionKey());

				model.put("formConfig", processModelBiz.getNode("end", pdConfig)
						.getJSONObject("formConfig"));

				TemplateBean templateBean = getTemplateBean(model, processVariables, processVariables.get("__pdForm").toString(), pdConfig);

				model.put("template", templateBean);
				model.put("procInsId", procInsId);
				if (processVariables.containsKey("__historyAction")) {
					return customView(processVariables.get("__historyAction"), "/activiti/workflow/history");
				}
				return "/activiti/workflow/history";
			}
			// The active task's definition key picks the node whose formConfig applies to this
			// approval step.
			String key = task.getTaskDefinitionKey();
			model.put("formConfig", processModelBiz.getNode(key, pdConfig)
					.getJSONObject("formConfig"));

			TemplateBean templateBean = getTemplateBean(model, processVariables, processVariables.get("__pdForm").toString(), pdConfig);

			model.put("processDefinitionKey", processInstance.getProcessDefinitionKey());
			model.put("template", templateBean);
			// __taskAction, if set at apply, names an alternative approval view that is used only
			// when its template exists.
			if (processVariables.containsKey("__taskAction")) {
				return customView(processVariables.get("__taskAction"), "/activiti/workflow/accept-form");
			}

		}

		return "/activiti/workflow/accept-form";
	}

	private TemplateBean getTemplateBean(ModelMap model, Map<String, Object> processVariables, String pdForm, String pdConfig) throws IOException, TemplateException {

		// pdForm must hold a data object; that parsed object receives the merged values.
		com.alibaba.fastjson.JSONObject pdFormObject = com.alibaba.fastjson.JSONObject.parseObject(pdForm);
		com.alibaba.fastjson.JSONObject data = pdFormObject.getJSONObject("data");
		//过滤出需要执行流程的变量
		List vars = processModelBiz.getVars(pdConfig);
		// A variable is copied if the form already has the key, if its name ends in UserId or
		// CcUsers, or if pdConfig lists it as a process variable, e.g. "managerUserId" is copied
		// even when absent from data.
		processVariables.forEach((k, v) -> {
			//获取流程表单里面的节点或者人员节点
			if (data.containsKey(k) || k.endsWith("UserId") || k.endsWith("CcUsers")
					|| (vars != null && vars.contains(k))) {
				data.put(k, processVariables.get(k));
			}
		});

		String form = this.rendering(model, pdFormObject.getString("form"));
		TemplateBean templateBean = new TemplateBean();
		templateBean.setForm(form);
		templateBean.setRules(pdFormObject.getString("rules"));
		// As in applyForm, the data JSON loses its outer braces and gains a trailing comma.
		templateBean.setData(data.toJSONString().substring(1, data.toJSONString().length() - 1) + ",");
		return templateBean;
	}


	/**
	 * 复制流程为模型
	 * @param id 流程定义编号
	 * @param name 流程名称
	 */
	@PostMapping("/processToModel")
	@ResponseBody
	public ResultData processToModel(@RequestParam(value = "id",required = true)String id,@RequestParam(value = "name",required = true)String name, HttpServletResponse response){
		Deployment deployment = null;
		try {
			// The new key is the part of the definition id before the first colon, plus an
			// underscore and StringUtil.randomNumber(5); e.g. id "leave:3:2504" gives "leave_"
			// followed by that number.
			String newName = id.split(":")[0] +"_"+ StringUtil.randomNumber(5);
			// Reads the existing definition's XML resource through processBiz.
			InputStream is = processBiz.resourceRead(id,null,"xml");
			BufferedReader bis = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String temp = "";
			StringBuffer sb = new StringBuffer();
			while ((temp = bis.readLine()) != null) {
				// Every occurrence of the old key followed by a double quote is replaced, so
				// quoted attribute values ending in the key change too; the key is used as a
				// regular expression.
				temp = temp.replaceAll(id.split(":")[0]+"\"", newName+"\"");
				sb.append(temp).append("\n");
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			// The rewritten XML is deployed under the given name; Activiti treats a resource as a
			// process definition only when its name ends in .bpmn20.xml or .bpmn.
			deployment = repositoryService.createDeployment().addInputStream(name, bais).deploy();
			LOG.debug("流程编号："+ deployment.getId());
			// A single definition is expected in the new deployment; it is then converted to an
			// editor model exactly as in convertToModel.
			ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
			InputStream bpmnStream = repositoryService.getResourceAsStream(processDefinition.getDeploymentId(), processDefinition.getResourceName());
			XMLInputFactory xif = XMLInputFactory.newInstance();
			InputStreamReader in = new InputStreamReader(bpmnStream, "UTF-8");
			XMLStreamReader xtr = xif.createXMLStreamReader(in);
			BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
			BpmnJsonConverter converter = new BpmnJsonConverter();
			ObjectNode modelNode = converter.convertToJson(bpmnModel);
			org.activiti.engine.repository.Model modelData = repositoryService.newModel();
			modelData.setKey(processDefinition.getKey());
			modelData.setName(processDefinition.getResourceName());
			modelData.setCategory(processDefinition.getCategory());
			modelData.setDeploymentId(processDefinition.getDeploymentId());
			// Version counts existing models with the new key plus one.
			modelData.setVersion((int) repositoryService.createModelQuery().modelKey(modelData.getKey()).count()+1);
			ObjectNode modelObjectNode = new ObjectMapper().createObjectNode();
			modelObjectNode.put("name", processDefinition.getName());
			modelObjectNode.put("revision", modelData.getVersion());
			modelObjectNode.put("description", processDefinition.getDescription());
			modelData.setMetaInfo(modelObjectNode.toString());
			repositoryService.saveModel(modelData);
			repositoryService.addModelEditorSource(modelData.getId(), modelNode.toString().getBytes("utf-8"));
			return ResultData.build().success();
		} catch (Exception e1){
			e1.printStackTrace();
			return ResultData.build().error();
		}
	}

	@Override
	public String getUserId() {
		// The manager id is returned as a string, e.g. 7 becomes "7".
		return getManagerId() + "";
	}

	@Override
	public String getUserName() {
		// The display name used for applicant and approver entries is the manager's nickname.
		return getManagerBySession().getManagerNickName();
	}
}
