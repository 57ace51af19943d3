/*
 * Builds the single header row and its data provider at creation. Once the container reports every
 * component ready, it hands the provider to the parent list and asks its target, if any, for data.
 * A later "dataChanged" reply is merged into that same row object, which the listener returns on
 * request, and the parent is then told to reload.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.models.MessageModel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header row of a parent list ("list_header"), with no UI of its own. The parent asks for it with
 * buildRecyclerViewHeader and puts the row it returns (uniqueid 456123) first in its data; the
 * row is drawn by this component's data provider, built from args.bindings (and args.styles),
 * which is handed to the parent once all components are ready. The row holds args.data, and the
 * first row of any data its target data source sends.
 */
public class MIARecyclerViewHeaderComponent extends MIABaseComponent {

    public final static String type = "header";
    /**
     * The row id is taken from the data provider's header constant, not from args.
     */
    public final static String unique_id = MIADataProvider.LIST_HEADER_ID;
    public final static String title = "list_header";

    private MIADataProvider dataProvider;
    /**
     * Holds {"data": [row], "bindings", "styles"}; its first data row is the single object the
     * header edits and returns.
     */
    private JSONObject localModel;

    private RecyclerViewHeaderListener recyclerViewHeaderListener = new RecyclerViewHeaderListener() {
        @Override
        public JSONObject onRecyclerViewHeaderTargetRequested() {
            return getHeaderRow();
        }
    };

    public RecyclerViewHeaderListener getRecyclerViewHeaderListener() {
        return recyclerViewHeaderListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        JSONObject args = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        JSONArray bindings = args.optJSONArray("bindings") != null ? args.optJSONArray("bindings") : new JSONArray();

        JSONObject row = new JSONObject();
        try {
            // args.data is merged first, so any uniqueid, title or type keys it has are
            // overwritten by the three fixed values.
            if (args.optJSONObject("data") != null)
                merge(row, args.optJSONObject("data"));
            row.put("uniqueid", unique_id);
            row.put("title", title);
            row.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        localModel = new JSONObject();
        try {
            localModel.put("data", new JSONArray().put(row));
            localModel.put("bindings", bindings);
            if (args.optJSONArray("styles") != null)
                localModel.put("styles", args.optJSONArray("styles"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built before componentIsReady, so the provider already exists when onComponentsReady
        // hands it over.
        dataProvider = new MIADataProvider(getActivity(), localModel, bindings, getComponent(), getRules(), true);

        componentIsReady();
    }

    private JSONObject getHeaderRow() {
        JSONObject row = localModel != null && localModel.optJSONArray("data") != null ? localModel.optJSONArray("data").optJSONObject(0) : null;
        return row != null ? row : new JSONObject();
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already present in into are overwritten by those from from.
            into.put(key, from.opt(key));
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
        MessageModel mModel = new MessageModel();
        mModel.setTrigger_event("listHeaderDataProvider");
        mModel.setExtra_info(dataProvider);
        getDispatcher().dispatchMessage(onParentUidRequested(), mModel, "FORCE_ARRIVAL");

        // An empty target uid means there is no source to ask, and the row keeps only args.data.
        if (onTargetUidRequested().length() > 0) {
            getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, Boolean.toString(false), "dataRequested"));
        }
    }

    @Override
    public Object onMessageReceived(String senderUid, String senderName, Object message) {
        MessageModel mModel = new MessageModel();
        if (message instanceof MessageModel) {
            // Anything else is treated as an empty model whose "" event matches no branch, so null
            // is returned.
            mModel = (MessageModel) message;
        }
        String evt = mModel.getTrigger_event();

        if (evt.equalsIgnoreCase("buildRecyclerViewHeader")) {
            MessageModel outputModel = new MessageModel();
            outputModel.setExtra_info(this);
            return outputModel;
        } else if (evt.equalsIgnoreCase("dataChanged") && mModel.getMessage() instanceof JSONObject) {
            JSONArray data = ((JSONObject) mModel.getMessage()).optJSONArray("data");
            // Only the first row is used; a missing or empty array changes nothing and sends no
            // reload.
            JSONObject first = data != null ? data.optJSONObject(0) : null;
            if (first != null) {
                try {
                    JSONObject row = getHeaderRow();
                    merge(row, first);
                    // uniqueid and type are restored after the merge but title is not, so a source
                    // row with "title": "News" replaces "list_header".
                    row.put("uniqueid", unique_id);
                    row.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getDispatcher().dispatchMessage(onParentUidRequested(), new MessageModel(null, null, "reloadList"));
            }
        }
        return null;
    }
}
