package com.synerio.library.utils;

import java.util.Map;

/**
 * Typed reads from the maps decoded out of the server's JSON, where a number may arrive as a
 * Double or as a string. A missing or null value reads as 0 or null.
 */
public class MapUtils {

    public static int getInt(String key, Map<String, Object> map) {
        // The cast drops the fraction toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) getDouble(key, map);
    }

    public static double getDouble(String key, Map<String, Object> map) {
        Object value = map.get(key);
        // A non-numeric string throws NumberFormatException.
        return JSONUtils.isNull(value) ? 0 : Double.valueOf(value.toString());
    }

    public static String getString(String key, Map<String, Object> map) {
        Object value = map.get(key);
        return JSONUtils.isNull(value) ? null : value.toString();
    }
}
