/*
 * Manages process models, each tying a workflow to a business table described by a JSON field map.
 * Inherited CRUD reaches the model records through processModelDao, formDao writes rows into each
 * model's own table, and raw SQL through excuteSql alters tables and sets approval status.
 * importModel is the setup path: it saves the model, adds a menu with view and apply entries under
 * the approval menu when that menu exists, grants them to the caller's role, then creates or
 * alters the table. delete removes the model, any table the model created, and the menu titled
 * after it.
 */
package net.calnovex.mactiviti.biz.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.basic.biz.IModelBiz;
import net.calnovex.basic.biz.IRoleModelBiz;
import net.calnovex.basic.constant.e.ModelIsMenuEnum;
import net.calnovex.basic.entity.ManagerSessionEntity;
import net.calnovex.basic.entity.ModelEntity;
import net.calnovex.basic.entity.RoleModelEntity;
import net.calnovex.basic.util.BasicUtil;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.constant.e.StatusEnum;
import net.calnovex.mactiviti.dao.IFormDao;
import net.calnovex.mactiviti.dao.IProcessModelDao;
import net.calnovex.mactiviti.entity.FormEntity;
import net.calnovex.mactiviti.entity.ProcessModelEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * process 模型接口
 */
@Service("mactivitiprocessModelBizImpl")
@Transactional
public class ProcessModelBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements IProcessModelBiz {

    /**
     * Backs the inherited CRUD via getDao and runs selectBySql.
     */
    @Autowired
    private IProcessModelDao processModelDao;

    /**
     * Writes rows into the table named by each model's pdTable.
     */
    @Autowired
    private IFormDao formDao;

    /**
     * Finds the parent approval menu and stores or deletes model menus.
     */
    @Autowired
    private IModelBiz modelBiz;

    @Autowired
    private IRoleModelBiz roleModelBiz;

    @Override
    protected IBaseDao getDao() {
        return processModelDao;
    }

    /**
     * 自定义模型组装数据
     *
     * @param processModelEntity
     * @param assemblyRequestMap
     * @param user
     * @return
     */
    public String saveForm(ProcessModelEntity processModelEntity, Map<String, Object> assemblyRequestMap, String user) {
        // Only request keys found in the field map are kept, each renamed to its column, and List
        // values are stored as JSON text. For example, field map {title=f_title, files=f_files}
        // and request {title=A, files=[x,y], page=2} give f_title=A, f_files=["x","y"] and
        // create_by, and page is dropped.
        HashMap<String, Object> fields = new HashMap<>();
        // 组装字段和数据
        Map fieldMap = processModelEntity.getFieldMap();
        // An empty field map skips the save but still returns this entity's id; a null field map
        // throws NullPointerException.
        FormEntity formEntity = new FormEntity();
        /* 判断组装的数据内容不为空 */
        if (!fieldMap.isEmpty()) {

            formEntity.setTableName(processModelEntity.getPdTable());
            formEntity.setFields(fields);
            for (String s : assemblyRequestMap.keySet()) {
                if (fieldMap.containsKey(s)) {
                    if (assemblyRequestMap.get(s) instanceof List) {
                        fields.put(fieldMap.get(s).toString(), JSON.toJSONString(assemblyRequestMap.get(s)));
                    } else {
                        fields.put(fieldMap.get(s).toString(), assemblyRequestMap.get(s));
                    }
                }
            }
            // This is set after the loop, so it overrides any mapped field aimed at create_by.
            fields.put("create_by", user);
            formDao.saveEntity(formEntity);
        }

        return formEntity.getId();

    }

    public String updateForm(ProcessModelEntity processModelEntity, String id, Map<String, Object> assemblyRequestMap) {

        // Builds the columns the same way saveForm does, without create_by, for the existing row
        // id.
        HashMap<String, Object> fields = new HashMap<>();
        // 组装字段和数据
        Map fieldMap = processModelEntity.getFieldMap();
        FormEntity formEntity = new FormEntity();
        /* 判断组装的数据内容不为空 */
        if (!fieldMap.isEmpty()) {
            formEntity.setTableName(processModelEntity.getPdTable());
            formEntity.setFields(fields);
            for (String s : assemblyRequestMap.keySet()) {
                if (fieldMap.containsKey(s)) {
                    if (assemblyRequestMap.get(s) instanceof List) {
                        fields.put(fieldMap.get(s).toString(), JSON.toJSONString(assemblyRequestMap.get(s)));
                    } else {
                        fields.put(fieldMap.get(s).toString(), assemblyRequestMap.get(s));
                    }
                }
            }
            // The id is set only inside this branch, so an empty field map returns the fresh
            // entity's id rather than the one passed in.
            formEntity.setId(id);
            // 请求中没有表单字段时没有要更新的
            if (!fields.isEmpty()) {
                formDao.updateEntity(formEntity);
            }
        }
        return formEntity.getId();
    }

    /**
     * @param pdId
     * @param params
     * @return
     */
    public List queryDiyFormData(String pdId, Map<String, Object> params) {
        /* 1、根据pdId得到模型信息 */
        ProcessModelEntity model = (ProcessModelEntity) this.getEntity(Integer.parseInt(pdId));
        // A non-numeric pdId throws NumberFormatException; an unknown pdId returns null rather
        // than an empty list.
        if (model != null) {
            /* 2、获取模型的字段信息 */
            Map fieldMap = model.getFieldMap();
            HashMap<String, Object> fields = new HashMap<>();
            /* 3、查询条件筛选 */
            for (String key : params.keySet()) {
                if (fieldMap.containsKey(key)) {
                    // 转义引号和反斜杠，防止条件值拼接进SQL后被注入
                    String value = String.valueOf(params.get(key)).replace("\\", "\\\\").replace("'", "''");
                    // Each match becomes a quoted literal keyed by its column, so name=O'Neil
                    // becomes 'O''Neil' under the mapped column; unknown keys are ignored.
                    fields.put(fieldMap.get(key).toString(), "'" + value + "'");
                }
            }
            /* 4、查询自定义数据 */
            BasicUtil.startPage();
            // BasicUtil.startPage is called directly before this query against the model's
            // pdTable.
            List list = this.queryBySQL(model.getPdTable(), null, fields);
            return list;
        }
        return null;
    }


    /**
     * 变更表单数据
     *
     * @param pdId
     * @param primaryKey
     * @param value
     * @param status
     */
    public void changeStatus(String pdId, String primaryKey, String value, StatusEnum status) {
        // An unknown pdId leaves model null, so building the SQL throws NullPointerException.
        ProcessModelEntity model = (ProcessModelEntity) this.getEntity(Integer.parseInt(pdId));
        // 转义引号和反斜杠，防止主键值拼接进SQL后被注入
        String safeValue = value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
        // Writes the check_status column that importModel adds, and primaryKey goes in verbatim as
        // a column name. For example, table activiti_leave, key id and value 12 give: update
        // activiti_leave set check_status='<status>' where id='12'.
        String sql = StrUtil.format(" update {} set {}='{}' where {}='{}'", model.getPdTable(), "check_status", status.toString(), primaryKey, safeValue);
        this.excuteSql(sql);
    }

    /**
     * Scans the whole config array without stopping, so with repeated ids the last match wins, and
     * null means no match; JSON without a config array throws NullPointerException.
     */
    public JSONObject getNode(String id, String json) {
        JSONObject node = null;
        JSONArray nodes = JSON.parseObject(json).getJSONArray("config");
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            if (id.equals(n.getString("id"))) {
                node = n;
            }
        }
        return node;
    }

    /**
     * Returns the vars array itself, which is a List in fastjson, or an immutable empty list when
     * vars is absent.
     */
    public List getVars(String json) {
        JSONArray vars = JSON.parseObject(json).getJSONArray("vars");
        return vars == null ? Collections.EMPTY_LIST : vars;
    }

    /**
     * Passes the statement to the DAO unchanged; the caller builds the whole SQL.
     */
    public List selectBySql(String sql) {
        return this.processModelDao.selectBySql(sql);
    }

    /**
     * 导入模型并自动创建业务菜单
     *
     * @param processModel
     * @return
     */
    public ProcessModelEntity importModel(ProcessModelEntity processModel, Map map, ManagerSessionEntity managerSession) {
        // Only new-type models get a prefixed table of their own, so tableName leave gives
        // activiti_leave; other types keep the given pdTable.
        String tablePrefix = "activiti_";
        String tableName = processModel.getPdTable();
        if ("new".equals(processModel.getPdType())) {
            // 1表名由前缀 + tableName
            tableName = tablePrefix + map.get("tableName");
        }
        // Name, field JSON and form come from the map, so its title, field and form keys must be
        // present or toString throws NullPointerException.
        ProcessModelEntity processModelEntity = new ProcessModelEntity();
        processModelEntity.setPdJson(map.get("field").toString());
        processModelEntity.setPdTable(tableName);
        processModelEntity.setPdType(processModel.getPdType());
        processModelEntity.setPdName(map.get("title").toString());
        processModelEntity.setPdForm(map.get("form").toString());
        // 2保存模型
        this.saveEntity(processModelEntity);

        // The menu steps run only if a parent menu with this title and menu flag exists; the table
        // steps below run either way.
        ModelEntity modelEntity1 = new ModelEntity();
        modelEntity1.setModelTitle("审批管理");
        modelEntity1.setModelIsMenu(ModelIsMenuEnum.MODEL_MEUN.toInt());
        ModelEntity modelEntity = (ModelEntity) modelBiz.getEntity(modelEntity1);

        // 3 自动生成模型
        if (modelEntity != null) {
            // 3.1创建管理模型
            ModelEntity newModelEntity = new ModelEntity();
            newModelEntity.setModelTitle(processModelEntity.getPdName());
            // Codes and URLs embed the model id, so the model must be saved first. For id 7 they
            // are 7apply, mactiviti7apply, activiti:processModel:7:apply and
            // activiti/workflow/process.do?id=7.
            newModelEntity.setModelCode(processModelEntity.getId() + "apply");
            newModelEntity.setModelModelId(modelEntity.getModelId());
            newModelEntity.setModelUrl("activiti/workflow/process.do?id=" + processModelEntity.getId());
            newModelEntity.setModelIsMenu(ModelIsMenuEnum.MODEL_MEUN.toInt());
            newModelEntity.setModelDatetime(new Timestamp(System.currentTimeMillis()));
            modelBiz.saveEntity(newModelEntity);
            // 3.2 管理菜单-查看权限
            ModelEntity viewModelEntity = new ModelEntity();
            viewModelEntity.setModelTitle("查看");
            viewModelEntity.setModelCode("mactiviti" + processModelEntity.getId() + "apply");
            // The child entries need the new menu's id after its save, and the view entry's URL
            // embeds that id.
            viewModelEntity.setModelModelId(newModelEntity.getModelId());
            viewModelEntity.setModelUrl("mactiviti:apply:" + newModelEntity.getModelId());
            viewModelEntity.setModelIsMenu(ModelIsMenuEnum.MODEL_NOTMENU.toInt());
            viewModelEntity.setModelDatetime(new Timestamp(System.currentTimeMillis()));
            modelBiz.saveEntity(viewModelEntity);
            // 3.3管理菜单-提交审核权限
            ModelEntity applyModelEntity = new ModelEntity();
            // Titled for starting an approval on new-type models and for submitting one otherwise.
            applyModelEntity.setModelTitle(("new".equals(processModelEntity.getPdType()) ? "发起审批" : "提交审批"));
            applyModelEntity.setModelCode("activiti:processModel:" + processModelEntity.getId() + ":apply");
            applyModelEntity.setModelModelId(newModelEntity.getModelId());
            applyModelEntity.setModelUrl("activiti:processModel:" + processModelEntity.getId() + ":apply");
            applyModelEntity.setModelIsMenu(ModelIsMenuEnum.MODEL_NOTMENU.toInt());
            applyModelEntity.setModelDatetime(new Timestamp(System.currentTimeMillis()));
            modelBiz.saveEntity(applyModelEntity);
            // 4 默认将权限分配给管理员
            if (newModelEntity.getModelId() > 0) {
                List<RoleModelEntity> roleModels = new ArrayList<>();
                RoleModelEntity rolemodel = new RoleModelEntity();
                rolemodel.setModelId(newModelEntity.getModelId());
                rolemodel.setRoleId(managerSession.getManagerRoleID());
                roleModels.add(rolemodel);
                rolemodel = new RoleModelEntity();
                rolemodel.setModelId(viewModelEntity.getModelId());
                rolemodel.setRoleId(managerSession.getManagerRoleID());
                roleModels.add(rolemodel);
                rolemodel = new RoleModelEntity();
                rolemodel.setModelId(applyModelEntity.getModelId());
                rolemodel.setRoleId(managerSession.getManagerRoleID());
                roleModels.add(rolemodel);
                this.roleModelBiz.saveEntity(roleModels);
            }
        }
        // 5 创建表
        if ("new".equals(processModel.getPdType())) {
            // The map's DDL has its {model} placeholders replaced by the prefix, and the table
            // then gets a nullable create_by column that saveForm fills.
            this.excuteSql(map.get("sql").toString().replace("{model}", tablePrefix));
            this.excuteSql(StrUtil.format("ALTER TABLE `{}` add COLUMN `{}` int NULL", tableName, "create_by"));

        }
        // Every model's table gets the check_status column that changeStatus writes, existing
        // tables included; a table that already has that column makes this ALTER fail.
        this.excuteSql(StrUtil.format("ALTER TABLE `{}` add COLUMN `{}` varchar(255) NULL COMMENT '审批状态'", tableName, "check_status"));
        return processModelEntity;
    }

    /**
     * 根据业务ID删除模型，同时删除新建的数据表和对应菜单
     *
     * @param ids
     */
    public void delete(int[] ids) {
        // The model is loaded and read outside the try, so an unknown id stops the loop; errors
        // inside the try are only logged and the loop moves on to the next id.
        for (int id : ids) {
            ProcessModelEntity model = (ProcessModelEntity) this.getEntity(id);
            String modelTableName = model.getPdTable();
            try {
                this.deleteEntity(id);
                // Only the tables of new-type models, which importModel created, are dropped.
                if ("new".equals(model.getPdType())) {
                    this.dropTable(modelTableName);
                }
                ModelEntity modelEntity = new ModelEntity();
                modelEntity.setModelTitle(model.getPdName());
                // Finds the menu by a title equal to the model name, as importModel titled its top
                // menu; if none is found, menus are left alone.
                ModelEntity entity = (ModelEntity) modelBiz.getEntity(modelEntity);
                if (entity != null) {
                    modelBiz.deleteEntity(entity.getModelId());
                }
            } catch (Exception e) {
                LOG.error("遇到错误", e);
            }
        }
    }
}
