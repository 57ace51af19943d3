/*
 * Shows a summary header and forwards its details when tapped. Once all components are ready it
 * sends "dataRequested" to its target. A "dataChanged" reply merges the intent's bundle values
 * with the first incoming data item and binds that item into the header. Tapping sends
 * "dispatch_segue" to the same target, carrying detailMap, the state that the message handler
 * fills. Child views are styled on creation from the "controller_args" intent extra, by the entry
 * whose id matches this component's uid.
 */
package com.zentetix.miacore.components;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASummaryComponent extends MIABaseComponent {

    private View view;
    /**
     * Null until the first "dataChanged"; afterwards holds the intent's bundle values plus the
     * keys of the first incoming item.
     */
    private HashMap<String, Object> detailMap;

    public MIASummaryComponent() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.headertmpl1, container, false);
        // The tap sends the current detailMap, so what reaches the target depends on the last
        // "dataChanged".
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.onChannel(Channel.DEBUG, "# DISPATCHING FROM SUMMARY TO FORM !!!");
                MessageModel messageModel = new MessageModel();
                messageModel.setTrigger_event("dispatch_segue");
                messageModel.setMessage(JSONUtils.HashMapToJSONObject(detailMap));

                MIASummaryComponent.this.getDispatcher().dispatchMessage(MIASummaryComponent.this.onTargetUidRequested(), messageModel);
            }
        });

        // Styling runs on the freshly inflated view, before it is returned.
        styleItemsInView();

        return view;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The outer padding is cleared and the default margin is applied on all four sides of
        // bg_view instead.
        view.setPadding(0, 0, 0, 0);
        view.findViewById(R.id.bg_view).setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin));

        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String event_sender, Object data) {

        MessageModel message = new MessageModel();

        // Any other data type leaves a new, empty MessageModel to be checked.
        if (data instanceof MessageModel) {
            message = (MessageModel) data;
        }

        // Only "dataChanged" is handled; every other trigger returns null without side effects.
        if (message.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            // Rebuilt from the intent on each "dataChanged", so keys from an earlier message do
            // not carry over.
            detailMap = Utils.getBundleValues(getActivity().getIntent());
            // The payload must be a JSONObject with a "data" array; its "bindings" array goes to
            // the provider below.
            JSONObject data_model = (JSONObject) message.getMessage();
            JSONArray new_dataset = new JSONArray();

            Boolean.valueOf(message.getExtra_info().toString());

            try {

                //Destination bundle values are always included alongside the incoming data
                JSONObject finalEntry = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));


                //Step 1: Merging element 0 of the incoming data into the bundle values
                JSONObject item0 = data_model.optJSONArray("data").optJSONObject(0);
                // A missing or non-object first item leaves the bundle values alone as entry 0.
                if (item0 == null) {
                    item0 = new JSONObject();
                }
                Iterator<String> keys = item0.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = item0.opt(key);
                    // Incoming keys overwrite bundle keys of the same name: bundle {id:1,name:"A"}
                    // with item {name:"B"} gives {id:1,name:"B"}.
                    finalEntry.put(key, value);

                    //Also adding incoming data to the detail map
                    detailMap.put(key, value);
                }

                // If the merge throws before this put, no entry 0 is added and the remaining items
                // move down one place.
                new_dataset.put(finalEntry);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Step 2: Adding the rest of elements (starting at index 1 since index 0 was already added manually (merging incoming data with destination bundle data))
            for (int i = 1; i < data_model.optJSONArray("data").length(); i++) {
                new_dataset.put(data_model.optJSONArray("data").optJSONObject(i));
            }

            try {
                // The rebuilt array replaces "data" in data_model before it goes to the provider.
                data_model.put("data", new_dataset);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only index 0 is bound, so the header shows just the merged entry.
            MIADataProvider dp = new MIADataProvider(getActivity(), data_model, data_model.optJSONArray("bindings"), getComponent(), getRules(), false);
            dp.bindViewHolder(view, 0);
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        MessageModel messageModel = new MessageModel(null, Boolean.toString(false), "dataRequested");
        // Sends a MessageModel built from null, "false" and "dataRequested" to the same target uid
        // that taps use.
        getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
    }

    /**
     * Reads the JSON in the "controller_args" intent extra and parses it into a LinkedTreeMap to
     * find its "items" list of styles. Any failure, such as a missing extra or a missing "styles",
     * leaves the list empty, so nothing is styled.
     */
    private void styleItemsInView() {
        ArrayList<LinkedTreeMap> styles = new ArrayList<>();
        try {
            Bundle b = getActivity().getIntent().getExtras();
            String content = b.getString("controller_args");
            LinkedTreeMap savedStyles = (LinkedTreeMap) JSONParser.getInstance().parse(content, LinkedTreeMap.class);
            // The last style entry holding "items" wins
            for (LinkedTreeMap style : (ArrayList<LinkedTreeMap>) savedStyles.get("styles")) {
                if (style.keySet().contains("items")) {
                    styles = (ArrayList<LinkedTreeMap>) style.get("items");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            styles = new ArrayList<>();
        }

        try {
            for (LinkedTreeMap item : styles) {
                String id = item.get("id").toString();
                LinkedTreeMap rules = (LinkedTreeMap) item.get("rules");

                // Only items whose id matches this component's uid, ignoring case, are applied.
                if (id.equalsIgnoreCase(this.getComponent().optString("uid"))) {
                    try {
                        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) rules.entrySet()) {
                            // Entries with a null key or null rules are skipped.
                            if (entry.getKey() == null || entry.getValue() == null) continue;

                            LinkedTreeMap ruleMap = (LinkedTreeMap) entry.getValue();

                            // The key "#" styles the root view itself; every other key is looked
                            // up as a view tag.
                            if (entry.getKey() != null && entry.getKey().compareToIgnoreCase("#") == 0) {
                                MIAStyler.bindStyle(getContext(), view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ruleMap)));
                                continue;
                            }

                            View v = view.findViewWithTag(entry.getKey());
                            MIAStyler.bindStyle(getContext(), v, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ruleMap)));
                            // Rules for "label2" are also applied to "label3", and both are made
                            // italic while keeping their current typeface family.
                            if (entry.getKey().equalsIgnoreCase("label2")) {
                                View v2 = view.findViewWithTag("label3");
                                if (v2 != null) {
                                    MIAStyler.bindStyle(getContext(), v2, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ruleMap)));
                                    ((TextView) v2).setTypeface(((TextView) v2).getTypeface(), Typeface.ITALIC);
                                }
                                ((TextView) v).setTypeface(((TextView) v).getTypeface(), Typeface.ITALIC);
                            }
                        }
                    } catch (Exception e) {
                        // A failing rule ends the remaining rules of this item only; the outer
                        // loop goes on to the next item.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
