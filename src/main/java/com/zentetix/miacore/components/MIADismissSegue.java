/*
 * Closes the hosting activity after leaving result data in ObjectStore under "dismissSegueData".
 * Messages with the trigger "dispatch_segue" or "dispatch_category" add their JSON entries to
 * dispatchData. A dismissal comes either from a "performDismissFromContainer" message or from the
 * dismiss_with_data receptor, and it merges those entries into the stored payload. Each dismissal
 * first removes the old stored value, then stores the new one, then finishes the activity, so a
 * later reader sees only the latest payload.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"dismiss_segue.dismiss_with_data", "dismissSegueWithData"}),
        @Receptor({"dismiss_segue.dismiss", "dismissSegue"}),
})
public class MIADismissSegue extends MIABaseComponent {

    // Accumulated dispatch entries. A later message overwrites an earlier value for the same key,
    // and nothing in this class empties the object.
    JSONObject dispatchData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
        dispatchData = new JSONObject();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String parentUid, String componentName, Object data) {
        MessageModel msg = new MessageModel();
        if (data instanceof MessageModel)
            msg = (MessageModel) data;

        String trigger_event = msg.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("dispatch_segue") || trigger_event.equalsIgnoreCase("dispatch_category")){
            try {
                // A message that is not a JSONObject fails the cast, and the exception is caught,
                // leaving dispatchData as it was.
                JSONObject jsonObject = (JSONObject) msg.getMessage();
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = jsonObject.opt(key);
                    dispatchData.put(key, value);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        if (trigger_event.equalsIgnoreCase("performDismissFromContainer")) {
            clear();
            save(msg.getMessage());
            dismiss();
        }
        return null;
    }

    private void clear() {
        new ObjectStore(getContext()).remove("dismissSegueData");
    }

    // For a JSONObject, the dispatch entries are written into that object itself and override its
    // values for equal keys; for example, {"a":1} with dispatch {"a":2,"b":3} stores
    // {"a":2,"b":3}. A JSONArray is wrapped as {"set":[...]} next to the dispatch entries. A null
    // or any other type stores nothing, so the key stays removed after clear().
    private void save(Object data) {
        if (data != null && data instanceof JSONObject) {
            JSONObject copy = (JSONObject) data;
            try {
                Iterator iterator = dispatchData.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = dispatchData.opt(key);
                    copy.put(key, value);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            new ObjectStore(getContext()).store("dismissSegueData", copy.toString());
        } else if (data != null && data instanceof JSONArray){
            JSONArray copy = (JSONArray) data;
            JSONObject json = new JSONObject();
            try {
                Iterator iterator = dispatchData.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = dispatchData.opt(key);
                    json.put(key, value);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                json.put("set", copy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ObjectStore(getContext()).store("dismissSegueData", json.toString());
        }
    }

    private void dismiss() {
        getActivity().finish();
    }

    private void dismissSegueWithData(Object data) {
        clear();
        save(data);
        dismiss();
    }

    private void dismissSegue(Object ignored) {
        clear();
        // Stores an empty JSON object rather than leaving the key absent, and ignores
        // dispatchData.
        new ObjectStore(getContext()).store("dismissSegueData", "{}");
        dismiss();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

}
