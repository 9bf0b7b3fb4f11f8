/*
 * One row of a business table whose name is chosen per model at runtime; fields maps column names
 * to values, so one class serves any table.
 */
package net.calnovex.mactiviti.entity;

import java.util.Map;

import net.calnovex.base.entity.BaseEntity;

/**
 * 业务表的一行，表名由模型决定，fields 为表字段到值
 */
public class FormEntity extends BaseEntity {

    private String tableName;

    private Map<String, Object> fields;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
