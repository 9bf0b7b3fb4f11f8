/*
 * Unchecked exception that carries only a message, passed straight to RuntimeException.
 */
package net.calnovex.mactiviti.exception;

/**
 * 审批异常，消息直接返回给提交审批的用户
 */
public class ActivitiException extends RuntimeException {

    public ActivitiException(String msg) {
        super(msg);
    }
}
