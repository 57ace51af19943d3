/*
 * Works as a data source without UI. Each "dataRequested" or "reload" rebuilds the model from the
 * stored points and the user's session, then pushes it as "dataChanged" to every component
 * targeting this uid. The points also go out on the signal. Nothing is cached, so every emission
 * reads the store and the session again.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loyalty data of the signed-in user as a data source: on "dataRequested" the components
 * targeting it get {data:[{name, surname, image_url, points}], loyalty_center:{points}}, built
 * from the user's session and the points last stored under "loyalty.points" (which the profile
 * view keeps). "reload" sends it again and the points go out on "points".
 */
@Receptors({
        @Receptor({"reload", "onReload"})
})
@Signals({
        @Signal({"points", "onPoints"})
})
public class MIALoyaltyDataComponent extends MIABaseComponent {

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
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("dataRequested")) {
            emit();
            // Answers true only for "dataRequested"; the model itself reaches the requester
            // through the dispatch to all targeting components, not through this return value.
            return true;
        }
        return null;
    }

    // Builds a new model on each call; if a put throws, the partly filled model is returned, for
    // example without "loyalty_center".
    JSONObject buildModel() {
        JSONObject model = new JSONObject();
        try {
            ObjectStore store = new ObjectStore(getContext());
            // A missing key or a null stored value gives "0"; a stored number such as 120 becomes
            // "120", so points are text in both the row and loyalty_center.
            Object stored = store.contains("loyalty.points") ? store.get("loyalty.points", Object.class) : null;
            String points = stored != null ? stored.toString() : "0";

            UserData user = UserData.getInstance(getContext());
            JSONObject row = new JSONObject();
            row.put("uniqueid", "loyalty_data");
            row.put("name", user.getUserData(UserData.KEY_USER_FIRST_NAME));
            row.put("surname", user.getUserData(UserData.KEY_USER_SURNAME));
            row.put("image_url", user.getUserData(UserData.KEY_IMAGE_URL));
            row.put("points", points);

            // "data" holds exactly one row.
            model.put("data", new JSONArray().put(row));
            model.put("loyalty_center", new JSONObject().put("points", points));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    private void emit() {
        JSONObject model = buildModel();
        // Dispatched before the signal, so targeting components get the model before junction
        // receivers get the points.
        getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(model, Boolean.toString(false), "dataChanged"));
        // Falls back to "0" when the model has no "loyalty_center".
        fireSignal("onPoints", model.optJSONObject("loyalty_center") != null ? model.optJSONObject("loyalty_center").optString("points") : "0");
    }

    private void onReload(Object ignored) {
        emit();
    }
}
