/*
 * Holds one JSONObject that the runtime receptors, r_merge and the initial args.values write
 * through put, and that emit and getValue read. Receptor names come from args.keys in
 * makeJunctionableAtRuntime, but put accepts any key, so merged keys outside the list also end up
 * in the object. r_clear swaps in a new empty object instead of emptying the old one.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds an object field by field. args.keys lists the fields: each gets a runtime receptor
 * "r_" + key that sets it; args.values may give initial values. "emit" sends the whole object
 * on "struct", "r_merge" copies the keys of an incoming object, "r_clear" empties it.
 */
@Receptors({
        @Receptor({"emit", "onEmit"}),
        @Receptor({"r_merge", "onMerge"}),
        @Receptor({"r_clear", "onClear"})
})
@Signals({
        @Signal({"struct", "onStruct"})
})
public class MIAStruct extends MIABaseComponent {

    private JSONObject struct = new JSONObject();

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);

        JSONArray keys = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optJSONArray("keys") : null;
        // Without args.keys, or without a runtime receptor list, only the declared receptors
        // exist.
        if (keys == null || runtimeReceptors == null)
            return;

        for (int i = 0; i < keys.length(); i++) {
            // Keys ["name","age"] give the receptors r_name and r_age, and empty entries are
            // skipped.
            final String key = keys.optString(i);
            if (key.length() == 0)
                continue;
            runtimeReceptors.add(new Receptor.Runtime("r_" + key, "r_" + key, onUidRequested(),
                    new Receptor.Runtime.Impl() {
                        @Override
                        public void call(Object value) {
                            put(key, value);
                        }
                    }));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        JSONObject values = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optJSONObject("values") : null;
        // Initial values go through onMerge, so they may add keys that have no receptor.
        if (values != null)
            onMerge(values);
        componentIsReady();
    }

    private void put(String key, Object value) {
        try {
            // Null is stored as JSONObject.NULL so that the key stays in the object and is written
            // as null, instead of being removed as put does with a null value.
            struct.put(key, value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        // Unlike emit, getValue returns the live object, so later puts show through it.
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getValue"))
            return struct;
        return null;
    }

    // A copy is sent, so receivers never see later changes.
    private void onEmit(Object ignored) {
        try {
            fireSignal("onStruct", new JSONObject(struct.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMerge(Object data) {
        if (!(data instanceof JSONObject))
            return;
        Iterator<String> keys = ((JSONObject) data).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Existing keys are overwritten, and keys missing from the incoming object are kept.
            put(key, ((JSONObject) data).opt(key));
        }
    }

    private void onClear(Object ignored) {
        // A fresh object is assigned, so one handed out earlier by getValue keeps its old
        // contents.
        struct = new JSONObject();
    }
}
