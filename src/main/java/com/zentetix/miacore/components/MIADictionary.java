/*
 * Collects values arriving on per-key receptors into one JSON object and emits it on request. The
 * key names come from the "args.keys" array. makeJunctionableAtRuntime adds one runtime receptor
 * named "r_<key>" for each key, and each incoming value is stored under its key, replacing any
 * earlier value. The "r_emit" receptor routes to onEmit, which fires the whole object on "out".
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(@Receptor({"r_emit", "onEmit"}))
@Signals(@Signal({"s_out", "out"}))
public class MIADictionary extends MIABaseComponent {

    private JSONArray keys;

    private JSONObject dictionary;

    @Override
    public void makeJunctionableAtRuntime(Object data) {
        super.makeJunctionableAtRuntime(data);
        // Reads the keys again here instead of relying on the field set in onCreate, so the
        // receptor list is built from the current args.
        storeKeys();
        for (int i = 0; i < keys.length(); i++) {
            final String key = keys.optString(i);
            // Each anonymous receptor captures its own final key. Adding at size() appends after
            // any receptors the superclass already placed in the list.
            runtimeReceptors.add(runtimeReceptors.size(), new Receptor.Runtime("r_" + key, "r_" + key, onUidRequested(), new Receptor.Runtime.Impl() {
                @Override
                public void call(Object ignored) {
                    // The object is created on the first incoming value, so an emit before any
                    // value arrives fires null.
                    if (dictionary == null) {
                        dictionary = new JSONObject();
                    }
                    try {
                        dictionary.put(key, ignored);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeKeys();
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void storeKeys() {
        try {
            // A missing "args" object throws inside the chain, and a missing "keys" array yields
            // null. Both end as an empty array, so no runtime receptors are added.
            keys = getComponent().optJSONObject("args").optJSONArray("keys");
            if (keys == null) {
                keys = new JSONArray();
            }
        } catch (Exception ignored) {
            keys = new JSONArray();
        }
    }

    private void onEmit(Object ignored) {
        fireSignal("out", dictionary);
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
