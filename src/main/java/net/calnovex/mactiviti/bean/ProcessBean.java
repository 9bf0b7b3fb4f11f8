/*
 * Holds the process definition id and process instance id that a task belongs to, as a plain
 * mutable carrier with no checks on either value.
 */
package net.calnovex.mactiviti.bean;

/**
 * 任务所属的流程
 */
public class ProcessBean {

    private String definitionId;

    private String instanceId;

    public String getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
