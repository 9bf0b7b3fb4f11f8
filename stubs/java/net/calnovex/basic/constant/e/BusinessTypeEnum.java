package net.calnovex.basic.constant.e;

/**
 * 宿主平台的替身（stubs/）：操作日志的业务类型
 */
public enum BusinessTypeEnum {
    INSERT, UPDATE, DELETE
}
