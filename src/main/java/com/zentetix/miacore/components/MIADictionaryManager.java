/*
 * Holds a mutable JSON dictionary and answers queries about it through signals. onCreate reads the
 * initial contents, the single key used by "r_set_object" and the "enable_squid" flag from the
 * component's "args". The set, add and remove receptors change the dictionary field without firing
 * anything. The getter receptors read it and fire the matching signal. Getters fire nothing while
 * there is no dictionary, except the count, which reports 0. When the flag is on, setDictionary
 * replaces each value through resolveSquid.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"r_get_objects", "getObjects"}),
        @Receptor({"r_get_keys", "getKeys"}),
        @Receptor({"r_get_dictionary", "getDictionary"}),
        @Receptor({"r_get_count", "getCount"}),
        @Receptor({"r_get_object", "getObject"}),
        @Receptor({"r_set_dictionary", "setDictionary"}),
        @Receptor({"r_set_object", "setObject"}),
        @Receptor({"r_add_objects", "addObjects"}),
        @Receptor({"r_remove_all_objects", "removeAllObjects"}),
        @Receptor({"r_remove_object", "removeObject"}),
})
@Signals({
        @Signal({"s_dictionary", "onDictionary"}),
        @Signal({"s_all_keys", "onAllKeys"}),
        @Signal({"s_all_objects", "onAllObjects"}),
        @Signal({"s_count", "onCount"}),
        @Signal({"s_object", "onObject"}),
})
public class MIADictionaryManager extends MIABaseComponent {

    private String key;
    private JSONObject dictionary;
    private boolean squid;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            // optString yields "" rather than null for a missing "key", so key is null only when
            // "args" itself is missing and the chain throws.
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception ignored){
            key = null;
        }

        try {
            squid = getComponent().optJSONObject("args").optBoolean("enable_squid");
        } catch (Exception ignored) {
            squid = false;
        }
        try {
            dictionary = getComponent().optJSONObject("args").optJSONObject("dictionary");
        } catch (Exception e) {
            dictionary = null;
        }
        componentIsReady();
    }

    // Converts the value to its string. If that string is a squid, it is looked up with
    // MIASquid.get, and the result is kept only when it is non-empty, not the text "null" and not
    // itself a squid. Otherwise the original string is returned. A value that is not a squid comes
    // back in its toString form.
    private String resolveSquid(Object ignored) {
        String value = ignored == null ? null : ignored.toString();
        if (MIASquid.isSquid(value)) {
            value = MIASquid.get(getContext(), value);
            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                value = ignored != null ? ignored.toString() : null;
            }
        }
        return value;
    }

    private void getObjects(Object ignored) {
        if (dictionary != null) {
            JSONArray objects = new JSONArray();
            Iterator iterator = dictionary.keys();
            while (iterator.hasNext()) {
                objects.put(dictionary.opt((String)iterator.next()));
            }
            fireSignal("onAllObjects", objects);
        }
    }

    private void getKeys(Object ignored) {
        if (dictionary != null) {
            JSONArray keys = new JSONArray();
            Iterator iterator = dictionary.keys();
            while (iterator.hasNext()) {
                keys.put((String)iterator.next());
            }
            fireSignal("onAllKeys", keys);
        }
    }

    private void getDictionary(Object ignored) {
        fireSignal("onDictionary", JSONUtils.copyJSONObject(dictionary));
    }

    private void getCount(Object ignored) {
        fireSignal("onCount", dictionary == null ? 0 : dictionary.length());
    }

    // Resolves a dot-separated key path such as "user.address.city". Every token except the last
    // selects a nested object, and the last token is looked up in the object reached. A null path,
    // a null dictionary or a missing final value fires nothing.
    private void getObject(Object ignored) {
        if (dictionary == null) {
            return;
        }
        if (ignored == null) {
            return;
        }
        String keypath = ignored.toString();
        Object object;
        JSONObject json = JSONUtils.copyJSONObject(dictionary);
        StringTokenizer tokenizer = new StringTokenizer(keypath, ".");
        while (tokenizer.countTokens() > 1) {

            String key = tokenizer.nextToken();
            if (json != null && json.has(key)) {
                object = json.opt(key);
                if (object instanceof JSONObject) {
                    json = (JSONObject) object;
                } else if (object instanceof LinkedTreeMap) {
                    json = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) object);
                } else {
                    // Any other value is parsed from its string form. Text that is not a JSON
                    // object becomes an empty object, so the final lookup then finds nothing.
                    try {
                        json = new JSONObject(object.toString());
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                }
            } else {
                // On a missing segment the walk stops and no signal is fired, e.g. "x.y.z" with
                // no "x" resolves to nothing.
                return;
            }
        }
        String key = tokenizer.nextToken();
        if (json != null) {
            object = json.opt(key);
        } else {
            object = null;
        }
        if (object == null) {
            return;
        }
        fireSignal("onObject", object);

    }

    private void setDictionary(Object ignored) {
        // Only a JSONObject replaces the dictionary. Any other input is ignored and the current
        // dictionary is kept.
        if (ignored != null && ignored instanceof JSONObject) {
            dictionary = (JSONObject) ignored;
            if (squid) {
                // translate all squids
                JSONObject newDictionary = new JSONObject();
                Iterator iterator = dictionary.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object object = dictionary.opt(key);
                    String value = resolveSquid(object);
                    try {
                        newDictionary.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dictionary = newDictionary;
            }
        }
    }

    private void deserialize(Object ignored) {
        String string = ignored.toString();
    }

    private void setObject(Object ignored) {
        // The value goes under the key configured in args. If no dictionary exists yet, the call
        // is dropped rather than creating one.
        if (key != null && ignored != null) {
            if (dictionary == null) {
                return;
            }
            try {
                dictionary.put(key, ignored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addObjects(Object ignored) {
        if (ignored != null && ignored instanceof JSONObject) {
            JSONObject tmp = (JSONObject) ignored;
            // With no dictionary yet, the incoming object is adopted as it is. Otherwise its
            // entries are merged in, overwriting keys that already exist.
            if (dictionary == null) {
                dictionary = tmp;
            } else {
                Iterator iterator = tmp.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object object = tmp.opt(key);
                    try {
                        dictionary.put(key, object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void removeAllObjects(Object ignored) {
        // Leaves an empty dictionary rather than null, so later setObject calls take effect and
        // getCount reports 0.
        dictionary = new JSONObject();
    }

    private void removeObject(Object ignored) {
        if (ignored != null) {
            if (dictionary == null) {
                return;
            }
            // The argument's string form is the key, so a number 3 removes the key "3".
            String key = ignored.toString();
            dictionary.remove(key);
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String parentUid, String componentName, Object data) {
        return null;
    }
}
