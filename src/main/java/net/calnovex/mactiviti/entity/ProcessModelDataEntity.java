/*
 * Links a business record to the process instance started for it, storing the model id, business
 * id, instance and definition ids, a title and the applicant.
 */
package net.calnovex.mactiviti.entity;

import net.calnovex.base.entity.BaseEntity;

/**
 * 审批数据，业务数据与流程实例的对应，表 mactiviti_process_model_data
 */
public class ProcessModelDataEntity extends BaseEntity {

    /**
     * 流程模型编号
     */
    private String pdId;

    /**
     * 业务数据编号
     */
    private String businessId;

    /**
     * Engine process instance id, the link from this record to the running or finished approval.
     */
    private String processInstanceId;

    /**
     * Activiti definition ids differ per version, so this pins the exact definition version the
     * instance was started from.
     */
    private String processDefinitionId;

    /**
     * 流程标题
     */
    private String processTitle;

    /**
     * 申请人
     */
    private String applyUser;

    public String getPdId() {
        return pdId;
    }

    public void setPdId(String pdId) {
        this.pdId = pdId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessTitle() {
        return processTitle;
    }

    public void setProcessTitle(String processTitle) {
        this.processTitle = processTitle;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
    }
}
