package net.calnovex.basic.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 宿主平台的替身（stubs/）：请求参数与分页，页码取请求的 pageNo，每页条数取 pageSize
 */
public class BasicUtil {

    public static void startPage() {
        PageHelper.startPage(getPageNo(), getPageSzie());
    }

    public static PageInfo endPage(List list) {
        return new PageInfo(list);
    }

    public static int getPageNo() {
        return getInt("pageNo", 1);
    }

    public static int getPageSzie() {
        return getInt("pageSize", 10);
    }

    /**
     * 请求的全部参数，一个参数有多个值时取第一个
     */
    public static Map<String, Object> assemblyRequestMap() {
        Map<String, Object> map = new HashMap<>();
        getRequest().getParameterMap().forEach((k, v) -> map.put(k, v[0]));
        return map;
    }

    private static int getInt(String name, int def) {
        String value = getRequest().getParameter(name);
        return StringUtil.isBlank(value) ? def : Integer.parseInt(value);
    }

    private static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
