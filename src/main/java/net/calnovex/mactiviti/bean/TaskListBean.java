/*
 * Flat row for the to-do and done task lists, putting task fields such as id, name, assignee and
 * times next to the owning process instance id and process name, so a list row needs no nested
 * objects.
 */
package net.calnovex.mactiviti.bean;

import java.util.Date;

/**
 * 待办、已办列表中的任务
 */
public class TaskListBean {

    private String taskId;

    private String taskName;

    private String assignee;

    /**
     * Kept as a plain string field instead of a nested ProcessBean as in TaskBean, so each row
     * stays one level deep.
     */
    private String processInstanceId;

    private String processName;

    private Date startDate;

    private Date endDate;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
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
}
