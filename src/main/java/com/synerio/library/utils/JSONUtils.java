package com.synerio.library.utils;

import org.json.JSONObject;

/**
 * Helpers for values read from the server's JSON.
 */
public class JSONUtils {

    /**
     * True for a missing value, JSON null, or the text "null" some server fields carry.
     */
    public static boolean isNull(Object value) {
        // The text match is exact and case-sensitive, so "NULL" counts as a value.
        return value == null || JSONObject.NULL.equals(value) || "null".equals(value.toString());
    }
}
