package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a chosen category into a filter. Its data source (args.datasource_uid) lists the categories and passes on
 * the row selected in its list ("dataSourceSelectedData"); a row can also come on "r_category".
 * The row's args.field (default "uniqueid") becomes {args.param_name (default "category_id"):
 * value}, sent on "filter" and kept in the page context; the row itself goes out on "category".
 */
@Receptors({
        @Receptor({"r_category", "onCategory"})
})
@Signals({
        @Signal({"filter", "onFilter"}),
        @Signal({"category", "onCategorySelected"})
})
public class MIACategoryFilter extends MIABaseComponent {

    private String datasourceUid = "";
    private String field = "uniqueid";
    private String paramName = "category_id";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
        if (args != null) {
            if (args.optString("field").length() > 0)
                field = args.optString("field");
            if (args.optString("param_name").length() > 0)
                paramName = args.optString("param_name");
        }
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

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("dataSourceSelectedData"))
            onCategory(((MessageModel) message).getMessage());
        return null;
    }

    private void onCategory(Object row) {
        if (!(row instanceof JSONObject))
            return;
        String value = ((JSONObject) row).optString(field);
        if (value.length() == 0)
            return;

        JSONObject filter = new JSONObject();
        try {
            filter.put(paramName, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (getMiaBaseContainer() != null && getMiaBaseContainer().getContextManager() != null)
            getMiaBaseContainer().getContextManager().add(paramName, value);

        fireSignal("onCategorySelected", row);
        fireSignal("onFilter", filter);
    }
}
