package net.calnovex.basic.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 宿主平台的替身（stubs/）：字符串工具
 */
public class StringUtil {

    public static boolean isBlank(Object str) {
        return str == null || str.toString().trim().isEmpty();
    }

    /**
     * 长度是否在 min 与 max 之间（含两端）
     */
    public static boolean checkLength(String str, int min, int max) {
        int length = str == null ? 0 : str.length();
        return length >= min && length <= max;
    }

    /**
     * n 位随机数字
     */
    public static String randomNumber(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
