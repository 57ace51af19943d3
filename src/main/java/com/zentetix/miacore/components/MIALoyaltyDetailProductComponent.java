/*
 * Shows one product detail view filled from data requested from another component. The layout is
 * inflated in onCreateView, and readiness is reported only in onViewCreated, once the view exists.
 * When all components are ready, a dataRequested message is dispatched to the target uid. When a
 * dataChanged reply comes back, the launching activity's intent extras are merged into the first
 * data record. The record array is then rebuilt and record 0 is bound into the stored view through
 * MIADataProvider.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIALoyaltyDetailProductComponent extends MIABaseComponent {
    /**
     * Set in onCreateView and kept so that onMessageReceived can bind data into it later.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.miadetailproductview, container, false);
        styleComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String target_uid, Object message) {
        // A message of any other type is replaced by a fresh MessageModel, so only a MessageModel
        // can carry a dataChanged event.
        MessageModel msg = new MessageModel();
        if (message instanceof MessageModel) {
            msg = (MessageModel) message;
        }
        if (msg.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            JSONObject data = (JSONObject) msg.getMessage();
            JSONArray dataArray = new JSONArray();
            final boolean validLoyaltyCard = Boolean.valueOf(msg.getExtra_info().toString());

            try {
                // Intent extras form the base object and the first record's keys are then put over
                // it, so on a clash the record wins; for example, extras {id:5, name:"a"} and
                // record {name:"b"} give {id:5, name:"b"}.
                JSONObject map = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
                JSONObject firstElem = data.optJSONArray("data").optJSONObject(0);
                Iterator<String> iter = firstElem.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = firstElem.opt(key);
                    map.put(key, value);
                }
                dataArray.put(map);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If anything failed before the merged map was added, for example a missing first
                // record, the raw first record is used instead when the array is not empty.
                if (dataArray.length() == 0 && data.optJSONArray("data").length() > 0) {
                    dataArray.put(data.optJSONArray("data").opt(0));
                }
            }

            // The loop starts at 1 because item 0 was already added, as the merged record when merging succeeded.
            for (int i = 1; i < data.optJSONArray("data").length(); i++) {
                dataArray.put(data.optJSONArray("data").optJSONObject(i));
            }

            try {
                // The received payload object is changed in place, so its data array now holds the
                // merged first record.
                data.put("data", dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Bindings are read from the same payload, and position 0 selects the first record,
            // which is the merged one when merging succeeded.
            MIADataProvider provider = new MIADataProvider(getActivity(), data, data.optJSONArray("bindings"), getComponent(), getRules(), false);
            provider.bindViewHolder(view, 0);
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // onMessageReceived acts only on a reply whose trigger event is dataChanged.
        MessageModel msgModel = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), msgModel);
    }

    @Override
    public boolean hasUI() {
        return true;
    }

}
