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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns data rows into map annotations, the rows the map view takes on
 * "map_view.add_annotation_data": {lat, lng, title, address, image} plus the row's own keys.
 * args.fields maps each of these names to the row key holding it (e.g. {"lat": "latitude"});
 * rows without a usable position are left out. Rows come on "r_data" (a model or an array) or
 * from its data source (args.datasource_uid, which it targets the way the search component
 * does, since a target_uid would switch its junctions off); the annotations leave on
 * "annotations".
 */
@Receptors({
        @Receptor({"r_data", "onData"}),
        @Receptor({"r_clear", "onClear"})
})
@Signals({
        @Signal({"annotations", "onAnnotations"})
})
public class MIAMapAnnotationsManager extends MIABaseComponent {

    private static final String[] NAMES = {"lat", "lng", "title", "address", "image"};

    private JSONObject fields = new JSONObject();
    private String datasourceUid = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getComponent() != null && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optJSONObject("fields") != null)
            fields = getComponent().optJSONObject("args").optJSONObject("fields");
        if (getComponent() != null && getComponent().optJSONObject("args") != null)
            datasourceUid = getComponent().optJSONObject("args").optString("datasource_uid");
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        if (datasourceUid.length() > 0) {
            getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasourceUid, this);
            getDispatcher().dispatchMessage(datasourceUid, new MessageModel(null, Boolean.toString(false), "dataRequested"));
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("dataChanged"))
            onData(((MessageModel) message).getMessage());
        return null;
    }

    JSONArray toAnnotations(JSONArray rows) {
        JSONArray annotations = new JSONArray();
        if (rows == null)
            return annotations;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            try {
                JSONObject annotation = new JSONObject();
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    annotation.put(key, row.opt(key));
                }
                for (String name : NAMES) {
                    String source = fields.optString(name, name);
                    if (row.has(source))
                        annotation.put(name, row.opt(source));
                }
                double lat = Double.parseDouble(annotation.optString("lat"));
                double lng = Double.parseDouble(annotation.optString("lng"));
                if (lat == 0 && lng == 0)
                    continue;
                // The map's default binder reads numbers as Doubles.
                annotation.put("lat", lat);
                annotation.put("lng", lng);
                annotations.put(annotation);
            } catch (JSONException | NumberFormatException e) {
                // a row without a position is no annotation
            }
        }
        return annotations;
    }

    private void onData(Object data) {
        JSONArray rows = data instanceof JSONArray ? (JSONArray) data : data instanceof JSONObject ? ((JSONObject) data).optJSONArray("data") : null;
        if (rows == null)
            return;
        fireSignal("onAnnotations", toAnnotations(rows));
    }

    private void onClear(Object ignored) {
        fireSignal("onAnnotations", new JSONArray());
    }
}
