/*
 * Stores a process model: name, business table, model xml, form, field mapping json, published
 * config, designer json and type, plus the engine definition id and key it was published as.
 * getFieldMap derives a form-field to table-column map from pdJson on each call.
 */
package net.calnovex.mactiviti.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.calnovex.base.entity.BaseEntity;

/**
 * 流程模型，表 mactiviti_process_model
 */
public class ProcessModelEntity extends BaseEntity {

    /**
     * 模型名称
     */
    private String pdName;

    /**
     * 业务表
     */
    private String pdTable;

    /**
     * 模型xml
     */
    private String pdModelXml;

    /**
     * 模型表单，含 form、rules、data
     */
    private String pdForm;

    /**
     * 字段json，每项含表单字段 model、表字段 field、列表显示 tableShow、排序 sort
     */
    private String pdJson;

    /**
     * 发布后的流程配置，含 config、vars、conditionField
     */
    private String pdConfig;

    /**
     * 设计器保存的流程json
     */
    private String pdTempConfig;

    /**
     * 模型类型，new 为新建业务表
     */
    private String pdType;

    /**
     * Engine definition id and key tie the model to its deployed process; the id names one
     * version, the key all versions.
     */
    private String processDefinitionId;

    private String processDefinitionKey;

    /**
     * 表单字段到业务表字段的映射，取自 pdJson
     */
    public Map getFieldMap() {
        // Parses pdJson on every call and maps each item's model to its field;
        // [{model:a,field:col_a}] gives {a=col_a}, and a repeated model keeps the last field.
        Map map = new HashMap<String, String>();
        // A null pdJson yields an empty map instead of a parse error.
        JSONArray fields = pdJson == null ? new JSONArray() : JSON.parseArray(pdJson);
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            map.put(field.getString("model"), field.getString("field"));
        }
        return map;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    public String getPdTable() {
        return pdTable;
    }

    public void setPdTable(String pdTable) {
        this.pdTable = pdTable;
    }

    public String getPdModelXml() {
        return pdModelXml;
    }

    public void setPdModelXml(String pdModelXml) {
        this.pdModelXml = pdModelXml;
    }

    public String getPdForm() {
        return pdForm;
    }

    public void setPdForm(String pdForm) {
        this.pdForm = pdForm;
    }

    public String getPdJson() {
        return pdJson;
    }

    public void setPdJson(String pdJson) {
        this.pdJson = pdJson;
    }

    public String getPdConfig() {
        return pdConfig;
    }

    public void setPdConfig(String pdConfig) {
        this.pdConfig = pdConfig;
    }

    public String getPdTempConfig() {
        return pdTempConfig;
    }

    public void setPdTempConfig(String pdTempConfig) {
        this.pdTempConfig = pdTempConfig;
    }

    public String getPdType() {
        return pdType;
    }

    public void setPdType(String pdType) {
        this.pdType = pdType;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }
}
