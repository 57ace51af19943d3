package com.zentetix.miacore.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells whether a value handed between components carries data: used to show or hide views on a
 * signal's payload.
 */
public class DataEmptiness {

    /**
     * Empty are: null, JSONObject.NULL, blank text, and a JSON object or array, collection, map or
     * Java array with no element. Anything else (numbers and booleans included) carries data.
     */
    public static boolean isEmpty(Object data) {
        if (data == null || data == JSONObject.NULL) {
            return true;
        }
        if (data instanceof CharSequence) {
            return data.toString().trim().length() == 0;
        }
        if (data instanceof JSONObject) {
            return ((JSONObject) data).length() == 0;
        }
        if (data instanceof JSONArray) {
            return ((JSONArray) data).length() == 0;
        }
        if (data instanceof Collection) {
            return ((Collection<?>) data).isEmpty();
        }
        if (data instanceof Map) {
            return ((Map<?, ?>) data).isEmpty();
        }
        if (data.getClass().isArray()) {
            return Array.getLength(data) == 0;
        }
        return false;
    }
}
