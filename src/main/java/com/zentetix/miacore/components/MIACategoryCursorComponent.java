package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks a category tree on its data source (args.datasource_uid). The data source asks it for "getFilters"
 * and gets {childrens_of: current category}; selecting a row of the list (or "push") moves into
 * that category and reloads, "pop" moves back up. The start category is args.root (default "0").
 * The current category row goes out on "category", and "is_root" fires when the walk is back at
 * the top.
 */
@Receptors({
        @Receptor({"push", "onPush"}),
        @Receptor({"pop", "onPop"})
})
@Signals({
        @Signal({"category", "onCategory"}),
        @Signal({"is_root", "onRoot"})
})
public class MIACategoryCursorComponent extends MIABaseComponent {

    private String datasourceUid = "";
    private String root = "0";
    private final ArrayList<JSONObject> path = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getComponent() != null && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optString("root").length() > 0)
            root = getComponent().optJSONObject("args").optString("root");
        try {
            datasourceUid = getComponent().optJSONObject("args").optString("datasource_uid");
        } catch (Exception e) {
            datasourceUid = "";
        }
        if (datasourceUid.length() == 0)
            datasourceUid = onTargetUidRequested();
        componentIsReady();
    }

    /**
     * Like the search component, it names its data source in args.datasource_uid (a target_uid
     * would switch its junctions off) and registers as targeting it, so the data source reaches
     * it.
     */
    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        if (datasourceUid.length() > 0 && getDispatcher() != null)
            getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasourceUid, this);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    String getCurrentCategory() {
        return path.isEmpty() ? root : path.get(path.size() - 1).optString("uniqueid", root);
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (!(message instanceof MessageModel))
            return null;
        MessageModel model = (MessageModel) message;
        if (model.getTrigger_event().equalsIgnoreCase("getFilters")) {
            JSONObject filters = new JSONObject();
            try {
                filters.put("childrens_of", getCurrentCategory());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return filters;
        } else if (model.getTrigger_event().equalsIgnoreCase("dataSourceSelectedData")) {
            onPush(model.getMessage());
        }
        return null;
    }

    private void onPush(Object row) {
        if (!(row instanceof JSONObject) || ((JSONObject) row).optString("uniqueid").length() == 0)
            return;
        path.add((JSONObject) row);
        moved();
    }

    private void onPop(Object ignored) {
        if (path.isEmpty())
            return;
        path.remove(path.size() - 1);
        moved();
    }

    private void moved() {
        if (path.isEmpty())
            fireSignal("onRoot", root);
        else
            fireSignal("onCategory", path.get(path.size() - 1));
        if (datasourceUid.length() > 0)
            getDispatcher().dispatchMessage(datasourceUid, new MessageModel(null, Boolean.toString(false), "dataRequested"));
    }
}
