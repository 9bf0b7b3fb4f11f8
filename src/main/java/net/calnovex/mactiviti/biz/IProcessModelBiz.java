/*
 * Declares operations on process models, which tie a workflow to a business data table: saving and
 * updating form rows, filtered queries, status changes, reading nodes and variables from model
 * JSON, raw SQL selects, and importing a model together with its menus.
 */
package net.calnovex.mactiviti.biz;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import net.calnovex.basic.entity.ManagerSessionEntity;
import net.calnovex.mactiviti.constant.e.StatusEnum;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

/**
 * process_model 也就是业务
 */
public interface IProcessModelBiz extends net.calnovex.base.biz.IBaseBiz {
    String saveForm(ProcessModelEntity processModel, Map<String, Object> assemblyRequestMap, String user);

    String updateForm(ProcessModelEntity processModel, String id, Map<String, Object> assemblyRequestMap);

    List queryDiyFormData(String pdId,Map<String,Object> where);

    void changeStatus(String pdId, String primaryKey, String value, StatusEnum status);

    /**
     * Returns the config entry whose id matches the given id in the model JSON.
     */
    JSONObject getNode(String id, String json);

    List getVars(String json);

    List selectBySql(String sql);

    ProcessModelEntity importModel(ProcessModelEntity processModel,Map map,ManagerSessionEntity managerSession);
}
