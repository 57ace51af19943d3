/*
 * Non-visual component that opens the activity's cart panel for a product item. An item arrives
 * either through the r_show_with_data receptor or as a message whose trigger is
 * onPressButtonInCell. In both cases triggerFromItem loads it into the CartPanel only when the
 * panel exists, is closed and isValid accepts the item. The panel comes from the hosting
 * NFCBaseActivity; it is fetched again in onActivityCreated and dropped in onDetach, because the
 * fragment instance is retained across activity recreation.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
        @Receptor({"r_show_with_data", "onShowWithData"})
})
public class MIAProductCartComponent extends MIABaseComponent {
    private JSONArray styles;
    private JSONArray bindings;

    private boolean hasCartIntegration;
    private String currency_code;
    private String currency_symbol;

    private CartPanel cartPanel;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate and initComponent run once, while onActivityCreated
        // runs again for each new activity and replaces cartPanel.
        setRetainInstance(true);

        initComponent();

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.cartPanel = ((NFCBaseActivity) getActivity()).getCartPanel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.cartPanel = null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    private void triggerFromItem(JSONObject item) {
        // An open panel is left untouched, so a trigger that arrives while it is showing is
        // ignored.
        if (cartPanel != null && cartPanel.isClosed()){
            if (isValid(item)){
                cartPanel.load(getComponent(),getRules(),item,true);
            }
        }
    }

    private void initComponent() {
        try {
            // A missing args object makes optJSONObject return null and the chained call throw;
            // the catch leaves the field null and initialization carries on.
            this.styles = getComponent().optJSONObject("args").optJSONArray("styles");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.bindings = getComponent().optJSONObject("args").optJSONArray("bindings");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.currency_code = Utils.getCurrencyCode(getContext());
        this.currency_symbol = Utils.getCurrencySymbol(getContext());

        // Only the setting value YES, in any case, enables the cart; any other value makes isValid
        // reject every item.
        boolean cart_integration = IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES");
        this.hasCartIntegration = cart_integration;

        // getActivity is cast to NFCBaseActivity here and in onActivityCreated, so the component
        // requires that host activity.
        this.cartPanel = ((NFCBaseActivity) getActivity()).getCartPanel();
    }

    // An item passes when the cart is enabled, is_buyable is "1" either under settings or at top
    // level, and prices has a key equal to settings.selected_currency. For example
    // {"settings":{"is_buyable":"1","selected_currency":"EUR"},"prices":{"EUR":9.9}} passes, while
    // the same item with prices {"USD":9.9} fails the price check.
    private boolean isValid(JSONObject item) {
        boolean allow = item != null && item.optJSONObject("settings") != null && item.optJSONObject("settings").optString("is_buyable") != null && item.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1") ||
                item != null && item.optString("is_buyable") != null && item.optString("is_buyable").equalsIgnoreCase("1");

        boolean hasPrice = false;
        if (item != null && (item.optJSONObject("settings") != null) && (item.optJSONObject("settings").optString("selected_currency") != null) && (item.optJSONObject("prices") != null)) {
            hasPrice = item.optJSONObject("prices").has(item.optJSONObject("settings").optString("selected_currency"));
        }
        return hasCartIntegration && allow && hasPrice;
    }

    private void onShowWithData(Object tip) {
        if (tip!=null && tip instanceof JSONObject)
            triggerFromItem((JSONObject) tip);
    }

    @Override
    public Object onMessageReceived(String origin_uid, String origin_type, Object message) {
        MessageModel msgModel = new MessageModel();

        if(message instanceof MessageModel)
            msgModel = (MessageModel) message;

        // Messages with any other trigger are ignored, and a payload that is not a JSONObject is
        // dropped.
        if (msgModel.getTrigger_event().equalsIgnoreCase("onPressButtonInCell")) {
            if(msgModel.getMessage()!=null&&msgModel.getMessage() instanceof JSONObject){
                JSONObject dataContainer = (JSONObject) msgModel.getMessage();
                triggerFromItem(dataContainer);
            }
        }

        return null;
    }
}
