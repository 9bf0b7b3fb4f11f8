package net.calnovex.basic.exception;

/**
 * 宿主平台的替身（stubs/）：业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String msg) {
        super(msg);
    }
}
