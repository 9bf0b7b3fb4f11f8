/*
 * Carries one historic task for display: its id, name, assignee, approval comment, definition key,
 * start and end times, the owning process ids in a nested ProcessBean, and a raw map of variables
 * the task set. Values are stored exactly as given, with no validation.
 */
package net.calnovex.mactiviti.bean;

import java.util.Date;
import java.util.Map;

/**
 * 历史任务，含审批意见和任务设置的变量
 */
public class TaskBean {

    private String id;

    private String name;

    private String assignee;

    private String comment;

    private String defKey;

    private Date startDate;

    private Date endDate;

    private ProcessBean process;

    /**
     * Untyped map, so neither key nor value types are checked here; the setter keeps the caller's
     * reference, so later changes to that map show through this bean.
     */
    private Map vars;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDefKey() {
        return defKey;
    }

    public void setDefKey(String defKey) {
        this.defKey = defKey;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public ProcessBean getProcess() {
        return process;
    }

    public void setProcess(ProcessBean process) {
        this.process = process;
    }

    public Map getVars() {
        return vars;
    }

    public void setVars(Map vars) {
        this.vars = vars;
    }
}
