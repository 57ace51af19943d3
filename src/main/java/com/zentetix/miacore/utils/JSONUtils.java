package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json objects and the maps and lists the screens pass around (intent
 * extras, Gson LinkedTreeMaps, ObjectStore values). None of them throws: a null input gives an
 * empty result.
 */
public class JSONUtils {

    /**
     * One level deep: nested objects and arrays stay JSONObject / JSONArray, so that copying the
     * map into intent extras keeps them as JSON text. JSONObject.NULL becomes null.
     */
    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Nested maps, lists and arrays become nested JSONObject / JSONArray. A null key is stored as
     * "null"; a null value is left out.
     */
    public static JSONObject HashMapToJSONObject(Map<String, ?> map) {
        return mapToJSONObject(map);
    }

    /**
     * Every value is put as its string form, so numbers arrive as text, as they were stored.
     */
    public static JSONObject HashMapToJSONObject_StringValued(Map<String, String> map) {
        JSONObject object = new JSONObject();
        if (map == null) {
            return object;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                object.put(String.valueOf(entry.getKey()), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public static JSONObject LinkedTreeMapToJSONObject(LinkedTreeMap<?, ?> map) {
        return mapToJSONObject(map);
    }

    /**
     * Each JSONObject element becomes a HashMap (see JSONObjectToHashMap); other elements are kept.
     */
    public static ArrayList<Object> JSONArrayToArrayList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                list.add(JSONObjectToHashMap((JSONObject) value));
            } else {
                list.add(value == JSONObject.NULL ? null : value);
            }
        }
        return list;
    }

    public static JSONArray ArrayListToJSONArray(List<?> list) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        for (Object value : list) {
            array.put(toJSONValue(value));
        }
        return array;
    }

    /**
     * A deep copy: changes to the copy never reach the original.
     */
    public static JSONArray copyJSONArray(JSONArray array) {
        if (array == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public static JSONObject copyJSONObject(JSONObject object) {
        if (object == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * A new array without the element at index; an index out of range gives an unchanged copy.
     * The elements themselves are shared with the original.
     */
    public static JSONArray removeFromJSONArray(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    /**
     * A new array with value at index; an index past the end appends, a negative one prepends.
     */
    public static JSONArray insertIntoJSONArrayAt(int index, JSONArray array, Object value) {
        JSONArray result = new JSONArray();
        int length = array == null ? 0 : array.length();
        int position = Math.max(0, Math.min(index, length));
        for (int i = 0; i < length; i++) {
            if (i == position) {
                result.put(value);
            }
            result.put(array.opt(i));
        }
        if (position == length) {
            result.put(value);
        }
        return result;
    }

    private static JSONObject mapToJSONObject(Map<?, ?> map) {
        JSONObject object = new JSONObject();
        if (map == null) {
            return object;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                object.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    private static Object toJSONValue(Object value) {
        if (value instanceof Map) {
            return mapToJSONObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return ArrayListToJSONArray((List<?>) value);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? value.toString() : wrapped;
    }
}
