/*
 * Keeps one mutable string that starts from args "string". Receptors read it, measure it, replace
 * it or append to it; reads answer through onValue and onLength. Writes take only String input,
 * while null clears the value through onSetValue.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
        @Receptor({ "r_get_value", "onGetValue" }),
        @Receptor({ "r_get_length", "onGetValueLength" }),
        @Receptor({ "r_set_value", "onSetValue" }),
        @Receptor({ "r_append_string", "onAppendString" })
})
@Signals({
        @Signal({ "s_value_string", "onValue" }),
        @Signal({ "s_length", "onLength" })
})
public class MIAStringManagerComponent extends MIABaseComponent {

    // May be null: when args lacks "string" or when args is missing.
    private String string;

    public MIAStringManagerComponent() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        try {
            // The null fallback keeps a missing key apart from an empty string.
            this.string = this.getComponent().optJSONObject("args").optString("string", null);
        } catch (Exception e) {
            string = null;
        }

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

    private void onGetValue(Object object) {
        // The input is ignored, and a null value is sent as null.
        fireSignal("onValue", string);
    }

    private void onGetValueLength(Object object) {
        // Null counts as length 0, so a null value and "" give the same answer.
        fireSignal("onLength", string == null ? 0 : string.length());
    }

    // Null clears the value. A non-String input such as a number or JSONObject is ignored and the
    // old value is kept.
    private void onSetValue(Object object) {
        if (object == null) {
            string = null;
        } else {
            if (object instanceof String) {
                string = object.toString();
            }
        }
    }

    // Null, non-String and empty inputs change nothing. A null value is treated as "", so
    // appending "ab" to null gives "ab", and a second "cd" gives "abcd".
    private void onAppendString(Object object) {
        if (object == null) return;
        if (object instanceof String) {
            String toAppend = object.toString();
            if (toAppend.length() == 0) return;

            if (string == null) {
                string = "";
            }

            string = string.concat(toAppend);
        }
    }
}
