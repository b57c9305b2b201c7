/*
 * Null-safe emptiness check for maps: true only for a non-null map holding at least one entry.
 */
package cn.lornetia.common.map;

import java.util.Map;

public class MapUtil {

    public static boolean isNotEmpty(Map map) {
        return map != null && !map.isEmpty();
    }
}
