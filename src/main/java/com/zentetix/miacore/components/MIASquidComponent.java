/*
 * Resolves strings against a context object or the hosting activity through MIASquid, with no UI
 * of its own. A "mutate_data" input may be a String, a JSONArray or a JSONObject; each string in
 * it goes to MIASquid.getContext when it contains ".context" and to MIASquid.get otherwise, and
 * the results come back as onStringValue, onArrayValue or onDictionaryValue. The context field is
 * filled in onCreate, can be replaced later through "set_context", and is read again on every
 * lookup. Any other input type is ignored.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second entry of each pair matches the name of a private method below.
 */
@Receptors({
        @Receptor({ "mutate_data", "mutateData" }),
        @Receptor({ "set_context", "setContext" })
})
@Signals({
        @Signal({ "value_dict", "onDictionaryValue" }),
        @Signal({ "value_string", "onStringValue" }),
        @Signal({ "value_array", "onArrayValue" }),
        @Signal({ "error", "onError" })
})
public class MIASquidComponent extends MIABaseComponent {

    // Holds the state that every ".context" lookup reads; it is converted to a map again on each
    // lookup, so a setContext call affects all later resolutions at once.
    private JSONObject context = null;

    public MIASquidComponent() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty object is only a default: the args value and then the container's context
        // manager may replace it.
        context = new JSONObject();
        try {
            // If args exists but has no "context" object, optJSONObject returns null and context
            // becomes null; only a missing args object throws and falls back to an empty object.
            context = this.getComponent().optJSONObject("args").optJSONObject("context");
        } catch (Exception e) {
            context = new JSONObject();
        }

        try {
            // When the container's context manager can be reached, its value wins over the one
            // from args; if this call fails, the args value is kept.
            context = this.getMiaBaseContainer().getContextManager().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String event_sender, Object data) {
        return null;
    }

    private void mutateData(Object data) {
        if (data == null) return;

        if (data instanceof String) {
            String value = data.toString();

            String result;
            // The choice rests only on the substring: "a.context" is resolved against the context,
            // while "a.b" is resolved through the activity.
            if (value.contains(".context")) {
                result = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), value);
            } else {
                result = MIASquid.get(getActivity(), value);
            }

            // A string result is sent only when it is non-null and differs from the input ignoring
            // case; a result of "ABC" for the input "abc" sends nothing.
            if (result != null && !value.equalsIgnoreCase(result)) {
                fireSignal("onStringValue", result);
            }
        } else if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            JSONArray results = new JSONArray();
            for (int i = 0; i<array.length();i++) {
                String item = array.optString(i);
                if (item != null) {
                    String result;
                    if (item.contains(".context")) {
                        result = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), item);
                    } else {
                        result = MIASquid.get(getActivity(), item);
                    }

                    // Unlike the single-string path, a result equal to its input is kept here.
                    // Null results are dropped without a gap, so ["a","b"] where only "b" resolves
                    // to null gives a one-element array.
                    if (result != null) {
                        results.put(result);
                    }
                }
            }

            // An array with no results sends no signal.
            if (results.length() > 0)
                fireSignal("onArrayValue", results);
        } else if (data instanceof JSONObject) {
            JSONObject json = getResolvedJSONObject((JSONObject) data);
            if (json.length() > 0)
                fireSignal("onDictionaryValue", json);
        }
    }

    // Builds a new object with the same keys, resolving each value. Nested objects are resolved
    // recursively and kept even if they end up empty. Every other value, numbers and arrays
    // included, is resolved through its toString text. A key whose result is null is left out, so
    // {"a":"x","b":{"c":"y.context"}} yields "a" only if "x" resolves, plus "b" holding whatever
    // "c" resolves to.
    private JSONObject getResolvedJSONObject(JSONObject _json) {
        JSONObject results = new JSONObject();
        Iterator<String> keys = _json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = _json.opt(key);
            if (value == null) continue;
            if (value instanceof JSONObject) {
                JSONObject json2 = getResolvedJSONObject((JSONObject) value);
                try {
                    results.put(key, json2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String result;
                String stringValue = value.toString();
                if (stringValue.contains(".context")) {
                    result = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), stringValue);
                } else {
                    result = MIASquid.get(getActivity(), stringValue);
                }

                if (result != null) {
                    try {
                        results.put(key, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return results;
    }

    // Null and non-JSONObject inputs are ignored, so this can replace the context but never clear
    // it.
    private void setContext(Object object) {
        if (object == null) return;

        if (object instanceof JSONObject) {
            context = (JSONObject) object;
        }
    }
}
