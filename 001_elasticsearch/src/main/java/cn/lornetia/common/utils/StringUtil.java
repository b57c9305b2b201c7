/*
 * True only for a non-null string that is still non-empty after trim(), so a string of spaces
 * counts as blank.
 */
package cn.lornetia.common.utils;

public class StringUtil {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
