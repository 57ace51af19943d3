/*
 * Builds the history list each time "dataRequested" arrives. It rereads the stored cards through
 * LCDataWrapper and keeps only those whose redeemed value is not "0". The resulting model is
 * pushed to every component targeting this one as a "dataChanged" MessageModel. The same object is
 * then fired on the "data" signal. Nothing is cached between requests, and the component has no
 * UI.
 */
package com.zentetix.miacore.components.lccard;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source of the stamp card history ("mia.lc_history"): answers "dataRequested" from the
 * components targeting it with the stored cards that are full or used, newest first, as rows
 * {uniqueid, status, stamps, creation_date, saved_date, used_date, loadedConfig}. loadedConfig is
 * the card itself, which a segue carries to the card page so that it opens that card.
 */
@Signals({@Signal({"data", "onData"})})
public class LCCardHistoryComponent extends MIABaseComponent {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String senderUid, String senderName, Object message) {
        // Any other message type is replaced by a default MessageModel, so the event check below
        // needs no cast.
        MessageModel messageModel = message instanceof MessageModel ? (MessageModel) message : new MessageModel();
        if (messageModel.getTrigger_event().equalsIgnoreCase("dataRequested")) {
            JSONObject model = getHistory();
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(model, Boolean.toString(false), "dataChanged"));
            fireSignal("onData", model);
        }
        return null;
    }

    JSONObject getHistory() {
        // A new wrapper reloads the stored array on each call, so the history shows the latest
        // saved cards.
        JSONArray cards = new LCDataWrapper(getContext()).getCards();
        JSONArray rows = new JSONArray();
        // setCard appends new cards at the end and replaces matching ones in place, so walking
        // backwards lists the newest first.
        for (int i = cards.length() - 1; i >= 0; i--) {
            JSONObject card = cards.optJSONObject(i);
            // A missing redeemed value counts as "0". For example, stored cards [A "2", B "0", C
            // "1"] give rows [C, A].
            if (card == null || card.optString("redeemed", "0").equals("0"))
                continue;
            try {
                JSONObject row = new JSONObject();
                row.put("uniqueid", card.optString("id"));
                row.put("status", card.optString("redeemed"));
                JSONArray items = card.optJSONArray("unlocked_items");
                // Counts every stamp on the card, locked ones included (unlock_date "0").
                row.put("stamps", items != null ? items.length() : 0);
                row.put("creation_date", card.optString("creation_date"));
                row.put("saved_date", card.optString("saved_date"));
                row.put("used_date", card.optString("used_date"));
                // The card is stored as a string, not a nested object.
                row.put("loadedConfig", card.toString());
                rows.put(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no stored cards the result is {"data":[]}.
        JSONObject model = new JSONObject();
        try {
            model.put("data", rows);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }
}
