package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Many inputs, one output. args.inputs (default 2) gives runtime receptors "in_0", "in_1", ...;
 * a value arriving on the selected input goes out on "output". Until "select" sets an input
 * index every input passes, as does a value on "in".
 */
@Receptors({
        @Receptor({"select", "onSelect"}),
        @Receptor({"in", "onIn"})
})
@Signals({
        @Signal({"output", "onOutput"})
})
public class MIAMux extends MIABaseComponent {

    private int selected = -1;

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);
        if (runtimeReceptors == null)
            return;

        int inputs = 2;
        try {
            inputs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("inputs", "2"));
        } catch (Exception e) {
            inputs = 2;
        }

        for (int i = 0; i < inputs; i++) {
            final int index = i;
            runtimeReceptors.add(new Receptor.Runtime("in_" + i, "in_" + i, onUidRequested(), new Receptor.Runtime.Impl() {
                @Override
                public void call(Object value) {
                    if (selected < 0 || selected == index)
                        fireSignal("onOutput", value);
                }
            }));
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

    // A non-numeric selection lets every input pass again.
    private void onSelect(Object index) {
        try {
            selected = index != null ? (int) Float.parseFloat(index.toString()) : -1;
        } catch (NumberFormatException e) {
            selected = -1;
        }
    }

    private void onIn(Object value) {
        fireSignal("onOutput", value);
    }
}
