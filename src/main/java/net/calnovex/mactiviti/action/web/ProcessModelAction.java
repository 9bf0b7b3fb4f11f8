/*
 * Spring MVC controller exposing create, read, update and delete endpoints for process model
 * records at /activiti/processModel, all returning ResultData JSON. Each handler binds request
 * fields into a ProcessModelEntity, or a JSON list for delete, and passes it to IProcessModelBiz.
 * The list endpoint wraps its query in BasicUtil's paging calls and returns the rows together with
 * a total. Save and update run the same length check on the model XML before writing. Ids travel
 * as strings and are parsed to int here, so a non-numeric id fails with NumberFormatException.
 */
package net.calnovex.mactiviti.action.web;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calnovex.base.entity.ResultData;
import net.calnovex.basic.bean.EUListBean;
import net.calnovex.basic.util.BasicUtil;
import net.calnovex.basic.util.StringUtil;
import net.calnovex.mactiviti.action.BaseAction;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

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
*
*  流程模型管理接口
*/
@Api("流程模型管理接口")
@Controller("WebmactivitiProcessModelAction")
@RequestMapping("/activiti/processModel")
public class ProcessModelAction extends BaseAction{

	/**
	 * The single data-access dependency, through which every handler reads or writes.
	 */
	@Autowired
	private IProcessModelBiz processModelBiz;
		
	/**
	 * 查询流程模型管理列表
	 * @param processModel 流程模型管理实体
	 * @param response response对象
	 * @param request requet对象
	 * @param model 领域模型
	 * @param result 绑定结果
	 * @return 流程模型管理列表
	 */
	@ApiOperation(value = "查询流程模型管理列表接口")
	@ApiImplicitParams({
		// These entries only document the query fields for Swagger. The actual binding is done by
		// @ModelAttribute on the entity, which is itself hidden from the docs with @ApiIgnore.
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
		@ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query"),
	})
	@RequestMapping(value = "/list",method = {RequestMethod.GET,RequestMethod.POST})
	@ResponseBody
	public ResultData list(@ModelAttribute @ApiIgnore ProcessModelEntity processModel,HttpServletResponse response,HttpServletRequest request,@ApiIgnore ModelMap model,BindingResult result){
		// startPage comes right before query, and endPage receives the list that query returned to
		// supply the total. Keep these three calls together and in this order.
		BasicUtil.startPage();
		List activitiProcessModelList = this.processModelBiz.query(processModel);
		// EUListBean pairs the rows with the total from endPage, which is cast down to int.
		return ResultData.build().success(new EUListBean(activitiProcessModelList,(int)BasicUtil.endPage(activitiProcessModelList).getTotal()));
	}
		
	 /**
	 * 获得流程模型管理实体
	 * @param processModel 流程模型管理实体
	 * @param response response对象
	 * @param request request对象
	 * @param model 领域模型
	 * @return 流程模型管理实体json
	 */
	@ApiOperation(value = "获取流程模型管理列表接口")
	@ApiImplicitParam(name = "id", value = "编号", required = true, paramType = "query")
	@GetMapping("/get")
	@ResponseBody
	public ResultData get(@ModelAttribute @ApiIgnore ProcessModelEntity processModel,HttpServletResponse response,HttpServletRequest request,@ApiIgnore ModelMap model){
		//判断传入的id是否存在！
		if( processModel.getId() == null){
			// Only a null id is rejected here. A blank or non-numeric id passes this check and
			// makes the Integer.parseInt on the next line throw NumberFormatException.
			return ResultData.build().error();
		}
		//根据传入的id进行数据获取！
		ProcessModelEntity _processModel = (ProcessModelEntity) this.processModelBiz.getEntity(Integer.parseInt(processModel.getId()));
		// The result of getEntity is cast to ProcessModelEntity before it is returned.
		return ResultData.build().success(_processModel);
	}
	
	 /**
	 * 在页面列表上快速修改时提交的保存操作
	 * @param processModel 流程模型管理实体
	 * @param response response对象
	 * @param request request对象
	 * @return ResultData 返回信息
	 */
	@ApiOperation(value = "保存流程模型管理列表接口")
	@ApiImplicitParams({
		// Save documents the same query fields as list, and id is optional here.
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
		@ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query"),
	})
	@PostMapping("/save")
	@ResponseBody
	public ResultData save(@ModelAttribute @ApiIgnore ProcessModelEntity processModel,HttpServletResponse response, HttpServletRequest request){
		
		//TODO 需要进行非空验证、重复性验证、验证码验证
		if(!StringUtil.checkLength(processModel.getPdModelXml()+"", 0, Integer.MAX_VALUE)){
			// Appending "" means a null pdModelXml reaches checkLength as the four-letter text
			// "null" rather than as null. The message comes from the err.length resource with
			// three arguments: the pd.model.xml label, "0", and the upper bound as text,
			// "2147483647".
			return ResultData.build().error(getResString("err.length", new String[]{this.getResString("pd.model.xml"),"0",Integer.MAX_VALUE+""}));
		}
		//保存操作
		this.processModelBiz.saveEntity(processModel); 
		// The same entity object that was passed to saveEntity is returned to the caller.
		return ResultData.build().success(processModel);
	}
	
	/**
	 * 批量删除流程模型管理
	 * @param processModels 流程模型管理对象集合
	 * @param response response对象
	 * @param request request对象
	 * @return ResultData 返回信息
	 */
	@ApiOperation(value = "批量删除流程模型管理列表接口")
	@PostMapping("/delete")
	@ResponseBody
	public ResultData delete(@RequestBody List<ProcessModelEntity> processModels,HttpServletResponse response, HttpServletRequest request){
		//将实体的id转化为整形的数组
		int[] ids = new int[processModels.size()];
		// All ids are parsed before anything is deleted, so one null or non-numeric id throws
		// NumberFormatException and delete is never reached. An empty list produces an empty
		// array.
		for (int i = 0; i <processModels.size(); i++) {
			// Order is kept, so entities with ids "3" and "7" become the array {3, 7}.
			ids[i] = Integer.parseInt(processModels.get(i).getId());
		}
		//批量删除操作
		this.processModelBiz.delete(ids);
		return ResultData.build().success();
	}
	
	 /**
	 * 保存修改信息
	 * @param processModel 流程模型管理实体
	 * @param response response对象
	 * @param request request对象
	 * @return ResultData 返回信息
	 */
	@ApiOperation(value = "更新流程模型管理列表接口")
	@ApiImplicitParams({
		// Unlike list and save, this documentation marks id as required for update.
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
		@ApiImplicitParam(name = "id", value = "编号", required = false, paramType = "query"),
	})
	@PostMapping("/update")
	@ResponseBody
	public ResultData update(@ModelAttribute @ApiIgnore ProcessModelEntity processModel,HttpServletResponse response, HttpServletRequest request){
		//TODO 需要进行非空验证、重复性验证、验证码验证
		if(!StringUtil.checkLength(processModel.getPdModelXml()+"", 0, Integer.MAX_VALUE)){
			// The same length rule and message as in save are applied before the update.
			return ResultData.build().error(getResString("err.length", new String[]{this.getResString("pd.model.xml"),"0",Integer.MAX_VALUE+""}));
		}
		// updateEntity receives the bound entity as is, and the business layer decides which
		// fields it writes.
		this.processModelBiz.updateEntity(processModel);
		// The request's entity is echoed back rather than re-read from storage.
		return ResultData.build().success(processModel);
	}
	
}
