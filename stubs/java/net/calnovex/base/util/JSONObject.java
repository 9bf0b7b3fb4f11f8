package net.calnovex.base.util;

/**
 * 宿主平台的替身（stubs/）：宿主的 JSON 对象，即 fastjson 的 JSONObject
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {
}
