package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies between the map types the app mixes: Gson's LinkedTreeMap (parsed settings and styles),
 * HashMap (intent extras, ObjectStore) and ConcurrentHashMap (controller rows). Copies are one
 * level deep, keys become strings, and a null map gives an empty one.
 */
public class HashMapUtils {

    public static HashMap<String, Object> linkedTreeMapToHashMap(LinkedTreeMap<?, ?> map) {
        HashMap<String, Object> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return result;
    }

    public static LinkedTreeMap<String, Object> hashMapToLinkedTreeMap(Map<String, ?> map) {
        LinkedTreeMap<String, Object> result = new LinkedTreeMap<>();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // LinkedTreeMap refuses a null key
                if (entry.getKey() != null) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    public static HashMap<String, Object> concurrentHashMapToHashMap(ConcurrentHashMap<String, ?> map) {
        HashMap<String, Object> result = new HashMap<>();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    /**
     * Typed HashMap<String, Object> so that it goes straight into Utils.copyBundleValues.
     */
    public static HashMap<String, Object> concurrentHashMapToHashMap_StringValued(ConcurrentHashMap<String, String> map) {
        HashMap<String, Object> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static void printObjectMap(Map<String, ?> map) {
        print(map);
    }

    public static void printObjectHashMap(HashMap<String, ?> map) {
        print(map);
    }

    public static void printStringMap(Map<String, String> map) {
        print(map);
    }

    /**
     * One debug line a key, as "# key = value".
     */
    private static void print(Map<String, ?> map) {
        if (map == null) {
            Logger.onChannel(Channel.DEBUG, "# MAP IS NULL");
            return;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# " + entry.getKey() + " = " + entry.getValue());
        }
    }
}
