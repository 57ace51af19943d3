/*
 * Component without UI that wraps each incoming value under a configured key and emits the wrapped
 * object.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"adapt", "adaptContext"})
})
@Signals({
        @Signal({"emit", "onEmit"})
})
public class MIAContextAdapterComponent extends MIABaseComponent {

    private String key;
    private JSONObject dictionary;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        dictionary = new JSONObject();

        try {
            // Missing args throws and leaves key null; a missing key entry gives "" instead.
            // Either way, adaptContext then emits an empty object.
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
            key = null;
        }
        componentIsReady();
    }

    private void adaptContext(Object data) {
        // dictionary is empty on entry, since it is replaced after every emit, so a non-empty key
        // always receives the value: key "id" and data 42 emit {"id":42}. A null data value adds
        // nothing.
        if (key != null && key.length() > 0 && dictionary.opt(key) == null) {
            try {
                dictionary.put(key, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (dictionary != null) {
            fireSignal("onEmit", dictionary);
            // A fresh object is started so the emitted one is not changed by later calls.
            dictionary = new JSONObject();
        }
    }


    @Override
    public Object onMessageReceived(String s, String s1, Object o) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }
}
