package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A "view_model" child of a list: it prepares and fills every cell of its parent list, on top of
 * the list's own bindings. On createViewModel it styles the new cell with its rules and gives the
 * cell back (the cell stays the row view of the list); on bindViewModel it binds its
 * args.bindings descriptors to the row, so a page can add fields to a stock cell template.
 */
public class MIAViewModelComponent extends MIABaseComponent {

    private JSONArray bindings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        bindings = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optJSONArray("bindings") : null;
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (!(message instanceof MessageModel))
            return null;
        MessageModel model = (MessageModel) message;
        String event = model.getTrigger_event();

        if (event.equalsIgnoreCase("createViewModel") && model.getMessage() instanceof View) {
            View cell = (View) model.getMessage();
            styleComponent(cell);
            return cell;
        } else if (event.equalsIgnoreCase("bindViewModel") && model.getExtra_info() instanceof View && model.getMessage() instanceof JSONObject) {
            if (bindings == null || bindings.length() == 0 || getActivity() == null)
                return null;
            JSONObject row = (JSONObject) model.getMessage();
            JSONObject rowModel = new JSONObject();
            try {
                // The row is bound by this view model's first binding whatever its binder_name.
                JSONObject copy = new JSONObject(row.toString());
                copy.remove("binder_name");
                copy.remove("attributeset");
                rowModel.put("data", new JSONArray().put(copy));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            new MIADataProvider(getActivity(), rowModel, bindings, getComponent(), null, true).bindViewHolder((View) model.getExtra_info(), 0);
        }
        return null;
    }
}
