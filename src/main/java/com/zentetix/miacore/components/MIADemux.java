/*
 * Builds its output list when it is made junctionable at runtime and registers each name as a
 * runtime signal, then routes inputs to one of those outputs. "select" stores a resolved output
 * name for later "input" values. "input_with_selector" resolves per message and leaves the stored
 * selection untouched. Resolution tries output names first, then a numeric index.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One input, many outputs. The outputs are runtime signals named by args.outputs (a list of
 * names) or, with a count, "out_0", "out_1", ... (default 2). "select" picks the output by index
 * or name; "input" sends a value there. "input_with_selector" takes {selector, value}.
 */
@Receptors({
        @Receptor({"select", "onSelect"}),
        @Receptor({"input", "onInput"}),
        @Receptor({"input_with_selector", "onInputWithSelector"})
})
public class MIADemux extends MIABaseComponent {

    // Filled only in makeJunctionableAtRuntime; while it is empty, resolve returns null for every
    // selector.
    private ArrayList<String> outputs = new ArrayList<>();
    private String selected = null;

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);
        if (runtimeSignals == null)
            return;

        // Cleared first so that a repeated call does not add the outputs twice.
        outputs.clear();
        // A missing component or args gives a null conf, which means the default count of 2.
        Object conf = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").opt("outputs") : null;
        if (conf instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) conf).length(); i++) {
                outputs.add(((JSONArray) conf).optString(i));
            }
        } else {
            int count = 2;
            try {
                // A count of "3" or 3.0 gives 3 outputs and "2.9" truncates to 2; a non-number
                // falls back to 2; a negative count gives no outputs because the loop never runs.
                count = conf != null ? (int) Float.parseFloat(conf.toString()) : 2;
            } catch (NumberFormatException e) {
                count = 2;
            }
            for (int i = 0; i < count; i++) {
                outputs.add("out_" + i);
            }
        }

        for (String output : outputs) {
            // The signal name and its method name are the same string, which is what
            // fireSignal(selected, ...) uses.
            runtimeSignals.add(new Signal.Runtime(output, output));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    private String resolve(Object selector) {
        if (selector == null)
            return null;
        String s = selector.toString();
        // Names match case-insensitively and win over indices: an output literally named "1" is
        // chosen for "1" even if index 1 is another output. The configured name is returned with
        // its own casing.
        for (String output : outputs) {
            if (output.equalsIgnoreCase(s))
                return output;
        }
        try {
            // "1.7" truncates to index 1; a negative or out-of-range index gives null.
            int index = (int) Float.parseFloat(s);
            return index >= 0 && index < outputs.size() ? outputs.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void onSelect(Object selector) {
        // An unresolvable selector clears the selection, so later inputs are dropped until a valid
        // select arrives.
        selected = resolve(selector);
    }

    // Nothing goes out until an output is selected.
    private void onInput(Object value) {
        if (selected != null)
            fireSignal(selected, value);
    }

    private void onInputWithSelector(Object data) {
        if (!(data instanceof JSONObject))
            return;
        // With the default outputs, {selector: "out_1", value: 5} fires 5 on out_1; a missing
        // selector opts to null and nothing is fired.
        String output = resolve(((JSONObject) data).opt("selector"));
        if (output != null)
            fireSignal(output, ((JSONObject) data).opt("value"));
    }
}
