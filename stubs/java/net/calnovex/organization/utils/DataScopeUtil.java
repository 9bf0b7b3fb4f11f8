package net.calnovex.organization.utils;

/**
 * 宿主平台的替身（stubs/）：宿主组织模块的数据权限过滤；替身不过滤，什么也不做
 */
public class DataScopeUtil {

    public static void start() {
    }
}
