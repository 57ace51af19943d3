/*
 * Routes a value to the signal named after the case it matches. The case texts in args "cases"
 * become runtime signals of the same name. On "eval" the input is compared with each case ignoring
 * case; the first match fires that case's signal with the input text, and no match fires
 * "default".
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

@Receptors({
        @Receptor({ "eval", "onEval" })
})
@Signals({
        // Only the fallback is declared here; one signal per case is added at runtime.
        @Signal({ "default", "default" })
})
public class MIASwitch extends MIABaseComponent {

    public MIASwitch() {

    }

    @Override
    public void makeJunctionableAtRuntime(Object obj) {
        super.makeJunctionableAtRuntime(obj);

        try {
            JSONArray it = this.getComponent().optJSONObject("args").optJSONArray("cases");
            for (int i = 0; i < it.length(); i++) {
                runtimeSignals.add(new Signal.Runtime(it.optString(i), it.optString(i)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

    // The first case matching ignoring case fires the signal named by the case text, e.g. case
    // "Yes" with input "yes" fires "Yes" with payload "yes".
    private void onEval(Object object) {

        boolean fired = false;//Tracking if any 'case evaluation' happened before falling to 'default' signal.

        try {

            // The list is read again on every evaluation. A missing args or cases throws, the
            // exception is caught, fired stays false and "default" is sent.
            JSONArray it = this.getComponent().optJSONObject("args").optJSONArray("cases");
            for (int i = 0; i < it.length(); i++) {
                // Null input never matches a case and reaches "default" as null. Duplicate cases
                // fire only the first because of the break.
                if (object != null && object.toString().equalsIgnoreCase(it.optString(i))) {
                    fired = true;
                    fireSignal(it.optString(i), object.toString());
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // fired is set just before the case signal, so an exception from that fireSignal still
        // stops "default" from being sent.
        if (!fired) {
            fireSignal("default", object != null ? object.toString() : null);
        }
    }
}
