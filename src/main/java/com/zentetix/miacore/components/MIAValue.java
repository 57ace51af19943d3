/*
 * Keeps a single object in memory, filled from args.value at creation and changed only by the set
 * and clear receptors. It is read either as a signal (value or is_null) or as the return value of
 * onMessageReceived.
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

/**
 * Holds one value. args.value is the initial value; a "$mia..." squid is resolved against the
 * global and controller context. The value is set and read through junctions, and given to a
 * component that sends "getValue".
 */
@Receptors({
        @Receptor({"r_set_value", "onSetValue"}),
        @Receptor({"r_get_value", "onGetValue"}),
        @Receptor({"r_set_and_emit", "onSetAndEmit"}),
        @Receptor({"r_clear", "onClear"})
})
@Signals({
        @Signal({"value", "onValue"}),
        @Signal({"is_null", "onNull"})
})
public class MIAValue extends MIABaseComponent {

    private Object value = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps the value across configuration changes.
        setRetainInstance(true);

        if (getComponent() != null && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").has("value")) {
            value = getComponent().optJSONObject("args").opt("value");
            // Only a squid string is resolved; numbers, objects and other strings are stored as
            // given.
            if (value instanceof String && MIASquid.isSquid((String) value)) {
                String resolved = MIASquid.get(getContext(), (String) value);
                // Example: if the global lookup gives "" and an activity exists, the controller
                // context is asked, and a null or squid answer makes value null. Without an
                // activity, an empty global result stays "".
                if ((resolved == null || resolved.length() == 0 || MIASquid.isSquid(resolved)) && getActivity() != null)
                    resolved = MIASquid.getContext(getActivity(), (String) value);
                value = resolved == null || MIASquid.isSquid(resolved) ? null : resolved;
            }
        }
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        // Any other event, or a message that is not a MessageModel, gets null, which the caller
        // cannot tell apart from a null stored value.
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getValue"))
            return value;
        return null;
    }

    private void onSetValue(Object value) {
        // Any object is kept, including null, which makes the next read fire is_null.
        this.value = value;
    }

    // Emits the stored value, or is_null when nothing is stored.
    private void onGetValue(Object ignored) {
        if (value == null)
            fireSignal("onNull", null);
        else
            fireSignal("onValue", value);
    }

    private void onSetAndEmit(Object value) {
        // Setting first makes the emitted signal carry the new value; a null payload fires
        // is_null.
        onSetValue(value);
        onGetValue(null);
    }

    private void onClear(Object ignored) {
        value = null;
    }
}
