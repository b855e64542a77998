/*
 * Wraps java.util.Map so that null is allowed: a null map counts as empty with size 0. A null key
 * or an empty map gives null from getValue and false from containsKey, and in those cases the map
 * is never touched.
 */
package com.melderio.yingxia.util;

import java.util.Map;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <K, V> V getValue(Map<K, V> map, Object key) {
        if (!isEmpty(map) && key != null) {
            return map.get(key);
        }
        return null;
    }

    public static <K, V> boolean containsKey(Map<K, V> map, Object key) {
        if (!isEmpty(map) && key != null) {
            return map.containsKey(key);
        }
        return false;
    }

    public static <K, V> int size(Map<K, V> map) {
        return map != null ? map.size() : 0;
    }
}
