package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query parameters for its data source. The data source asks its targeting components
 * for "getFilters" before each first-page load; this one answers with its filters, which start as
 * args.default_filters. "set_filters" merges an object into them, "set_value" sets
 * args.param_name, "clear" restores the defaults; each change reloads the data source and is
 * sent on "filters".
 */
@Receptors({
        @Receptor({"set_filters", "setFilters"}),
        @Receptor({"set_value", "setValue"}),
        @Receptor({"clear", "clearFilters"})
})
@Signals({
        @Signal({"filters", "onFilters"})
})
public class MIADataSourceFilter extends MIABaseComponent {

    private String datasourceUid = "";
    private JSONObject filters = new JSONObject();
    private String paramName = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            paramName = getComponent().optJSONObject("args").optString("param_name");
        } catch (Exception e) {
            paramName = "";
        }
        filters = getDefaults();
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

    private JSONObject getDefaults() {
        try {
            return new JSONObject(getComponent().optJSONObject("args").optJSONObject("default_filters").toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getFilters"))
            return filters;
        return null;
    }

    private void setFilters(Object data) {
        if (!(data instanceof JSONObject))
            return;
        Iterator<String> keys = ((JSONObject) data).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                filters.put(key, ((JSONObject) data).opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        changed();
    }

    // A null value removes the parameter.
    private void setValue(Object value) {
        if (paramName == null || paramName.length() == 0)
            return;
        try {
            if (value == null || value == JSONObject.NULL)
                filters.remove(paramName);
            else
                filters.put(paramName, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        changed();
    }

    private void clearFilters(Object ignored) {
        filters = getDefaults();
        changed();
    }

    private void changed() {
        fireSignal("onFilters", filters);
        if (datasourceUid.length() > 0)
            getDispatcher().dispatchMessage(datasourceUid, new MessageModel(null, Boolean.toString(false), "dataRequested"));
    }
}
