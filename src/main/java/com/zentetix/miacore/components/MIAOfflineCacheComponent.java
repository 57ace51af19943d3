package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.services.MIAServiceLocator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data source that reads the device copy of an offline cache channel (args.channel), the
 * copies the settings' "offline_caches" keep up to date. On "dataRequested" the stored model (an
 * object, or an array taken as its "data") goes to the components targeting this one as
 * "dataChanged" and on "data"; without a copy they get "errorCodeReceived" and "empty" fires.
 */
@Receptors({
        @Receptor({"reload", "onReload"})
})
@Signals({
        @Signal({"data", "onData"}),
        @Signal({"empty", "onEmpty"})
})
public class MIAOfflineCacheComponent extends MIABaseComponent {

    private String channel = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            channel = getComponent().optJSONObject("args").optString("channel");
        } catch (Exception e) {
            channel = "";
        }
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("dataRequested")) {
            emit();
            return true;
        }
        return null;
    }

    JSONObject readModel() {
        if (channel == null || channel.length() == 0 || getContext() == null)
            return null;
        String stored = MIAServiceLocator.getInstance(getContext()).getMIAOfflineCacheService().getData(channel);
        if (stored == null)
            return null;
        stored = stored.trim();
        try {
            if (stored.startsWith("["))
                return new JSONObject().put("data", new JSONArray(stored));
            return new JSONObject(stored);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void emit() {
        JSONObject model = readModel();
        if (model == null) {
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(null, null, "errorCodeReceived"));
            fireSignal("onEmpty", null);
            return;
        }
        getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(model, Boolean.toString(false), "dataChanged"));
        fireSignal("onData", model);
    }

    private void onReload(Object ignored) {
        emit();
    }
}
