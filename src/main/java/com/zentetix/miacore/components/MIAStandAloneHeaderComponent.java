/*
 * Builds a header view from a model with a single fixed entry. onCreateView puts bindings and
 * styles from args next to a one-item "data" array, hands the result to MIADataProvider, inflates
 * the layout that the provider reports for item 0 and lets the provider build its view model.
 * onViewCreated then binds item 0, applies the item's template through OptimusPrime, may hide the
 * button and its separator, and only after that reports the component ready. Incoming messages are
 * ignored.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.transformers.OptimusPrime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAStandAloneHeaderComponent extends MIABaseComponent {


    /**
     * Both constants go into the single data entry built in onCreateView.
     */
    public static final String title = "stand_alone_header";
    public static final String unique_id = "120130";

    /**
     * Created in onCreateView and used again in onViewCreated, so binding depends on onCreateView
     * having run first.
     */
    private MIADataProvider dataProvider;
    private JSONObject dataModel;
    private View view;

    public MIAStandAloneHeaderComponent() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // args must exist: a missing args object throws NullPointerException, which the
        // JSONException catch below does not handle. A missing bindings or styles array makes put
        // receive null, which removes the key.
        dataModel = new JSONObject();
        try {
            //Building the data model from the component's static bindings and styles
            dataModel.put("data", new JSONArray());
            dataModel.put("bindings",this.getComponent().optJSONObject("args").optJSONArray("bindings"));
            dataModel.put("styles",this.getComponent().optJSONObject("args").optJSONArray("styles"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("uniqueid",unique_id);
            dataObject.put("title", "stand_alone_header");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dataModel.optJSONArray("data").put(dataObject);
        dataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(), true);
        try {
            // The provider's view type for item 0 is used directly as the layout resource id.
            view = inflater.inflate(dataProvider.getItemViewType(0), container, false);
            View v = dataProvider.createViewModel(view, getDispatcher(), null);
            // The provider may return a replacement view; when it returns null, the inflated
            // layout is kept.
            if (v != null) {
                view = v;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure a blank View takes its place, so styling and the return still get a
            // non-null view.
            view = new View(dataProvider.getContext());
        }

        styleComponent(view);

        return view;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onViewCreated(android.view.View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The three steps run in this order and share one try, so a failure in one skips the
            // ones after it; the hide_button check and the ready call still run.
            dataProvider.bindViewHolder(view, 0);
            dataProvider.bindViewModel(0, view, this.getDispatcher(), null);
            OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(0), view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // args may hold a numeric hide_button ("1" or "1.0" hides the button and separator);
        // a missing or non-numeric value leaves them shown.
        if (getComponent().optJSONObject("args").optDouble("hide_button", 0) == 1) {
            view.findViewById(R.id.button).setVisibility(View.GONE);
            view.findViewById(R.id.sep2).setVisibility(View.GONE);
        }

        // Readiness is reported only after binding and hiding, so the view is complete by then.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String trigger_event, String event_sender, Object data) {

        return null;
    }

}
