package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads a controller's configuration: the JSON of its "controller_args" column (components,
 * junctions, styles, layout_params, legacy_args, push_type), which NavigationFactory copies into
 * the intent extras of the screen it opens.
 */
public class ConfigurationUtils {

    private static final String KEY_CONTROLLER_ARGS = "controller_args";
    private static final String KEY_INSTANCE_ID = "instance_id";
    private static final String KEY_COMPONENTS_CONTEXT = "components_context";
    private static final String KEY_SHOW_AT_STARTUP = "show_at_startup";

    /**
     * The configuration carried by the intent; never null (an empty object when the intent has
     * none or it is not valid JSON).
     */
    public static JSONObject getConfiguration(Intent intent, Context context) {
        if (intent == null) {
            return new JSONObject();
        }
        JSONObject configuration = toJSONObject(extra(intent, KEY_CONTROLLER_ARGS));
        return configuration != null ? configuration : new JSONObject();
    }

    /**
     * The configuration of a controller row; null when the row has none.
     */
    public static JSONObject getConfiguration(Map<String, String> controller) {
        if (controller == null) {
            return null;
        }
        return toJSONObject(controller.get(KEY_CONTROLLER_ARGS));
    }

    /**
     * A container description as a component may embed it: either a controller row holding
     * "controller_args" (object or JSON text) or the configuration itself. Never null.
     */
    public static JSONObject parse(JSONObject controller) {
        if (controller == null) {
            return new JSONObject();
        }
        if (controller.has(KEY_CONTROLLER_ARGS)) {
            JSONObject configuration = toJSONObject(controller.opt(KEY_CONTROLLER_ARGS));
            return configuration != null ? configuration : new JSONObject();
        }
        return controller;
    }

    /**
     * The "instance_id" extra as text; null when absent.
     */
    public static String getInstanceId(Intent intent) {
        Object instanceId = extra(intent, KEY_INSTANCE_ID);
        return instanceId != null ? instanceId.toString() : null;
    }

    /**
     * The components context handed on by the screen that opened this one (the JSON text of the
     * "components_context" extra); null when there is none.
     */
    public static JSONObject getContext(Intent intent) {
        return toJSONObject(extra(intent, KEY_COMPONENTS_CONTEXT));
    }

    /**
     * The instance id of the first active controller whose configuration asks to be shown at
     * startup ("show_at_startup": true or "yes"), in the given (ordering) order; null when none
     * does.
     */
    public static String getStartUpControllerInstanceId(Context context, List<? extends Map<String, String>> controllers) {
        if (controllers == null) {
            return null;
        }
        for (Map<String, String> controller : controllers) {
            if (controller == null) {
                continue;
            }
            String active = controller.get("active");
            if (active != null && !active.equalsIgnoreCase("yes")) {
                continue;
            }
            JSONObject configuration = getConfiguration(controller);
            if (configuration == null) {
                continue;
            }
            String flag = configuration.optString(KEY_SHOW_AT_STARTUP, "");
            if (flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("yes")) {
                String instanceId = controller.get(KEY_INSTANCE_ID);
                if (instanceId != null && instanceId.length() > 0) {
                    return instanceId;
                }
            }
        }
        return null;
    }

    private static Object extra(Intent intent, String key) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        return intent.getExtras().get(key);
    }

    private static JSONObject toJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
