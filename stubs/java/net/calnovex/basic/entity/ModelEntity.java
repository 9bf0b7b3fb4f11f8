package net.calnovex.basic.entity;

import java.sql.Timestamp;

import net.calnovex.base.entity.BaseEntity;

/**
 * 宿主平台的替身（stubs/）：后台菜单项，表 model
 */
public class ModelEntity extends BaseEntity {

    private int modelId;

    private String modelTitle;

    private String modelCode;

    /**
     * 父菜单编号
     */
    private Integer modelModelId;

    private String modelUrl;

    private Integer modelIsMenu;

    private Timestamp modelDatetime;

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public void setModelTitle(String modelTitle) {
        this.modelTitle = modelTitle;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public Integer getModelModelId() {
        return modelModelId;
    }

    public void setModelModelId(Integer modelModelId) {
        this.modelModelId = modelModelId;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public Integer getModelIsMenu() {
        return modelIsMenu;
    }

    public void setModelIsMenu(Integer modelIsMenu) {
        this.modelIsMenu = modelIsMenu;
    }

    public Timestamp getModelDatetime() {
        return modelDatetime;
    }

    public void setModelDatetime(Timestamp modelDatetime) {
        this.modelDatetime = modelDatetime;
    }
}
