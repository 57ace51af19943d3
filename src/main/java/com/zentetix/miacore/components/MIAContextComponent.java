package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * The context of the page (its ContextManager) on junctions: "set_context" adds the keys of an
 * object, "r_get" emits the value of a key on "value", "emit" sends the whole context on
 * "context" (also sent once all components are ready). args.key, when set, is the key "value"
 * reads by default.
 */
@Receptors({
        @Receptor({"set_context", "setContext"}),
        @Receptor({"r_get", "onGet"}),
        @Receptor({"emit", "onEmit"})
})
@Signals({
        @Signal({"context", "onContext"}),
        @Signal({"value", "onValue"})
})
public class MIAContextComponent extends MIABaseComponent {

    private String key = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
            key = "";
        }
        componentIsReady();
    }

    private ContextManager getContextManager() {
        return getMiaBaseContainer() != null ? getMiaBaseContainer().getContextManager() : null;
    }

    private JSONObject getContextData() {
        ContextManager cm = getContextManager();
        JSONObject data = cm != null ? cm.get() : null;
        return data != null ? data : new JSONObject();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        onEmit(null);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getValue"))
            return key.length() > 0 ? getContextData().opt(key) : getContextData();
        return null;
    }

    private void setContext(Object data) {
        ContextManager cm = getContextManager();
        if (cm != null && data instanceof JSONObject)
            cm.addAll((JSONObject) data);
    }

    // A String names the key; anything else reads args.key.
    private void onGet(Object requested) {
        String k = requested instanceof String && ((String) requested).length() > 0 ? (String) requested : key;
        if (k == null || k.length() == 0)
            return;
        fireSignal("onValue", getContextData().opt(k));
    }

    private void onEmit(Object ignored) {
        fireSignal("onContext", getContextData());
    }
}
