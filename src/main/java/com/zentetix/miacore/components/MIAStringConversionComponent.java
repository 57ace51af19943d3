/*
 * Converts incoming values to strings with a mode read once from args. On "convert" the value's
 * string form is MD5-encoded for "md5", given an upper-case first letter for "capitalized" (both
 * matched ignoring case), and passed on unchanged for any other mode, including a missing one.
 * onValue fires for every input.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors ({
        @Receptor({"convert", "convertString" })
})
@Signals({
        @Signal({ "value", "onValue"})
})
public class MIAStringConversionComponent extends MIABaseComponent {

    // optString gives "" for a missing key, so this stays null only when args itself is missing
    // and the read throws.
    private String conversion_type = null;

    public MIAStringConversionComponent() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        try {
            conversion_type = this.getComponent().optJSONObject("args").optString("conversion_type");
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String event_sender, Object data) {
        return null;
    }

    private void convertString(Object object) {

        // The input must not be null, because toString is taken unconditionally.
        String value = object.toString();

        // A null mode maps to "" so the string switch does not throw, and toLowerCase lets "MD5"
        // or "Capitalized" match.
        switch (conversion_type == null ? "" : conversion_type.toLowerCase()) {
            case "md5":
                value = Md5Encoder.encode(object.toString());
                break;
            case "capitalized":
                // Only the first character is upper-cased, e.g. "hello world" becomes "Hello
                // world"; an empty string is sent as it is.
                if (value.length() > 0)
                    value = object.toString().substring(0, 1).toUpperCase() + object.toString().substring(1);
                break;
        }

        // Fires even when no case matched, so an unknown mode sends the input's plain string form.
        fireSignal("onValue", value);
    }
}
