package net.calnovex.base.entity;

import java.util.HashMap;

/**
 * 宿主平台的替身（stubs/）：接口统一返回的数据，result 为是否成功，msg 为消息，data 为数据
 */
public class ResultData extends HashMap<String, Object> {

    public static ResultData build() {
        return new ResultData();
    }

    public ResultData success() {
        put("result", true);
        put("code", 200);
        return this;
    }

    public ResultData success(Object data) {
        put("data", data);
        return success();
    }

    public ResultData error() {
        put("result", false);
        put("code", 500);
        return this;
    }

    public ResultData error(String msg) {
        put("msg", msg);
        return error();
    }
}
