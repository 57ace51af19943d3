/*
 * Shows the records of a data-source component as pins on a map and reports map interaction as
 * signals. onCreateView reads its settings from the component's "args" JSON and creates the map
 * view. onViewCreated registers the component with its container's dispatcher. Once the map has
 * loaded and the components are ready, it asks the data source for data, first in its own
 * container and then in the parent. Data that comes back through a "dataChanged" message or the
 * add-annotation receptor replaces ds_data and runs buildMap, which installs the map listeners and
 * turns each record that has a location into a pin.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIABaseMarkerViewBinder;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapFragment;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pair couples an event name with a method name of this class; the four private methods named
 * here have no caller inside this class other than setFocus.
 */
@Receptors({
        @Receptor(value ={"map_view.focus","setFocus"}),
        @Receptor(value ={"map_view.focus_pin","setFocusOnPin"}),
        @Receptor(value ={"map_view.focus_user_location","setFocusOnUserLocation"}),
        @Receptor(value ={"map_view.add_annotation_data","addAnnotationData"})
})
@Signals({
        // The second name of each pair is the name this class passes to fireSignal, e.g.
        // fireSignal("onTouchup", ...) matches "s_on_touchup".
        @Signal(value ={"map_view.did_focus_user","onDidFocusUser"}),
        @Signal(value ={"map_view.did_focus_pin","onDidFocusPin"}),
        @Signal(value ={"map_view.did_deselect_annotation","onDidDeselectAnnotation"}),
        @Signal(value ={"map_view.did_select_annotation","onDidSelectAnnotation"}),
        @Signal(value ={"map_view.tap_accessory_view","onTapAccessoryView"}),
        @Signal(value ={"map_view.payload_to_location","onPayloadToLocation"}),
        @Signal(value ={"s_on_touchup","onTouchup"})
})

public class MIAMapViewComponent extends MIABaseComponent implements MIAMapFragment.OnMapListener{

    // Created in onCreateView; the receptor methods use it without a null check, so they need the
    // view to exist.
    private MIAMapView mapView = null;

    // Sent as "button_id" in both focus payloads.
    private String navBarButtonId;
    // True only when the arg parses as the number 1, e.g. "1" or "1.0"; "true" or an empty value
    // fails to parse and leaves it false.
    private boolean showUserLocation = false;
    // Name of a drawable resource for custom pins; empty selects the bundled default pin.
    private String pin_image = "";
    private String annotation_binding = "";
    // First dispatcher target asked for the Intent opened from a marker.
    private String detailSegueId = null;
    // Uid of the component that supplies the records; used both when registering and when
    // requesting data.
    private String dataSourceId = null;
    private String navBarIconFocusUser;
    private String navBarIconFocusPin;


    // Rebuilt only when the delivered data is non-empty, so after an empty delivery initMapView
    // still receives the previous binder.
    private MIABaseBindingLocation location_binder = null;
    // Pin list positions index into this array; it is replaced whole on each delivery and is not
    // null after onCreateView.
    private JSONArray ds_data;
    // Holds only records that have a location, so an index here can differ from the record's
    // ds_data index; list_position keeps the ds_data index.
    private ArrayList<MIAMapViewItem> positions = new ArrayList<>();
    private MIABaseMarkerViewBinder marker_binding;
    boolean componentsReady = false;
    // Makes the data request in onComponentsReady happen once per created view; onCreateView
    // resets it.
    private boolean bound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each arg is read in its own try, so a missing "args" object (optJSONObject gives null,
        // then a NullPointerException) leaves only that field at its default.
        try{
            navBarIconFocusUser = this.getComponent().optJSONObject("args").optString("nav_bar_icon_focus_user");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            navBarIconFocusPin = this.getComponent().optJSONObject("args").optString("nav_bar_icon_focus_pin");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            navBarButtonId = this.getComponent().optJSONObject("args").optString("nav_bar_button_id");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Float.parseFloat throws on the empty string that optString returns for an absent
            // key, which keeps the default of false.
            showUserLocation = Float.parseFloat(this.getComponent().optJSONObject("args").optString("show_user_location")) == 1;
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            pin_image= this.getComponent().optJSONObject("args").optString("pin_image");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            annotation_binding= this.getComponent().optJSONObject("args").optString("annotation_binding");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            detailSegueId= this.getComponent().optJSONObject("args").optString("detail_segue_id");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            dataSourceId= this.getComponent().optJSONObject("args").optString("data_source_id");
        }catch (Exception e){
            e.printStackTrace();
        }

        // Passing this as the listener lets onMapLoaded report readiness once the map has loaded.
        mapView = new MIAMapView(getActivity());
        mapView.createMapView(getActivity(),this);

        ds_data = new JSONArray();
        // Cleared so that a recreated view sends its data request again.
        bound = false;
        return mapView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The data source id is registered together with this component's uid and name.
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(),onNameRequested(),dataSourceId,this);
        Logger.onChannel(Channel.DEBUG,"### LOCATION COMPONENT ASKING DATA WITH UID "+onUidRequested()+" ON INSTANCE "+getMiaBaseContainer().getInstanceId());
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onMapLoaded() {
        // Readiness is reported only after the map has loaded, not when the view is created.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetUid, String senderUid, Object message) {
        // Any payload that is not a MessageModel is replaced by a fresh MessageModel, so only
        // MessageModel payloads can select a branch.
        MessageModel mess = new MessageModel();
        if(message instanceof MessageModel)
            mess = (MessageModel) message;
        String trigger_event = mess.getTrigger_event();
        // "canMeasure" parses the message text, where anything other than "true" (ignoring case)
        // gives false; "dataChanged" expects a JSONObject with a "data" array.
        if(trigger_event.equalsIgnoreCase("updateRegion")){
            mapView.centerOnPins();
        }else{
            if(trigger_event.equalsIgnoreCase("canMeasure")){
                if(mapView != null){
                    mapView.setCanMeasure(Boolean.parseBoolean(mess.getMessage().toString()));
                }
            }else{
                if(trigger_event.equalsIgnoreCase("dataChanged")){
                    JSONObject obj = (JSONObject) mess.getMessage();
                    // A missing or non-array "data" clears the pins instead of keeping the old
                    // ones.
                    if(obj != null && obj.optJSONArray("data") != null)
                        ds_data = obj.optJSONArray("data");
                    else
                        ds_data = new JSONArray();

                    buildMap();
                }
            }
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // A second readiness call returns here, so only one request is sent.
        if(bound)
            return;
        Logger.onChannel(Channel.DEBUG,"# LOCATION COMPONENT ON COMPONENTS READY!");
        componentsReady = true;
        bound = true;
        // If neither this container nor its parent has the data source, no request is sent and the
        // map stays empty until data is pushed in.
        if(getMiaBaseContainer().getComponentById(dataSourceId) != null){
            MessageModel mess = new MessageModel();
            mess.setTrigger_event("dataRequested");
            // The extra info carries the boolean false as the string "false".
            mess.setExtra_info(Boolean.toString(false));
            try{
                getDispatcher().dispatchMessage(dataSourceId,mess);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            if(getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getComponentById(dataSourceId)!=null){
                MessageModel mess = new MessageModel();
                mess.setTrigger_event("dataRequested");
                mess.setExtra_info(Boolean.toString(false));
                try{
                    getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(dataSourceId,mess);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    // Called on every data delivery; the click listener is set again each time, while the
    // marker-intent loader is set only the first time.
    public void buildMap(){

        try{
            // A tap always fires onTapAccessoryView; only when both points are known does a second
            // signal carry the source as slat/slng and the destination as dlat/dlng.
            mapView.setOnMapListener(new MIAMapView.OnMapListener(){
                @Override
                public void onClickListener(View view, LatLng destination, LatLng source) {
                    fireSignal("onTapAccessoryView",view);
                    if((null != destination && null != source)){
                        JSONObject map_view_loc = new JSONObject();
                        try{
                            map_view_loc.put("slat",source.latitude);
                            map_view_loc.put("slng",source.longitude);
                            map_view_loc.put("dlat",destination.latitude);
                            map_view_loc.put("dlng",destination.longitude);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        fireSignal("onPayloadToLocation",map_view_loc);
                    }
                }

                @Override
                public void onAnnotationSelected(View view) {
                    fireSignal("onDidSelectAnnotation",view);
                }

                @Override
                public void onAnnotationUnselected(View view) {
                    fireSignal("onDidDeselectAnnotation",view);
                }
            });
            // The loader reads ds_data when a marker is opened, so it sees later data replacements
            // without being installed again.
            if(mapView.getOnLoadMarkerView() == null) {
                mapView.setOnLoadMarkerView(new MIAMapView.OnLoadMarkerView() {
                    // Kept between calls, so a legacy_args value found once is reused on later
                    // taps even when the bundle no longer holds it.
                    Object legacy_args = null;

                    @Override
                    public Intent getMarkerIntent(int position) {
                        // A legacy_args entry inside the "controller_args" JSON string is read
                        // first; a legacy_args bundle entry read afterwards overrides it.
                        HashMap<String, Object> context_args = Utils.getBundleValues(getActivity());
                        if (context_args.containsKey("controller_args") && context_args.get("controller_args") != null && context_args.get("controller_args") instanceof String) {
                            try {
                                JSONObject constrollerArgs = new JSONObject(context_args.get("controller_args").toString());
                                if (constrollerArgs.has("legacy_args")) {
                                    legacy_args = constrollerArgs.opt("legacy_args");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // MANTENGO LA COMPATIBILIDAD HACIA ATRAS
                        if (context_args.containsKey("legacy_args") && context_args.get("legacy_args") != null) {
                            legacy_args = context_args.get("legacy_args");
                        }

                        MessageModel map_view_msg = new MessageModel();
                        map_view_msg.setTrigger_event("getIntent");
                        // position indexes ds_data directly; optJSONObject gives null for an index
                        // out of range.
                        map_view_msg.setExtra_info(ds_data.optJSONObject(position));

                        fireSignal("onTouchup",ds_data.optJSONObject(position));

                        // The first non-null answer wins: detailSegueId on this dispatcher, then
                        // detailSegueId on the parent's dispatcher, then this component's target
                        // uid on this dispatcher.
                        Intent marker_intent = (Intent) getDispatcher().dispatchMessage(detailSegueId,map_view_msg);
                        if (null == marker_intent && getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getDispatcher() != null) {
                            marker_intent = (Intent) getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(detailSegueId, map_view_msg);
                        }
                        if(marker_intent == null)
                            marker_intent = (Intent)getDispatcher().dispatchMessage( onTargetUidRequested(),map_view_msg);
                        if(marker_intent != null){

                            // The record's fields become Intent extras, followed by legacy_args
                            // when present and isChild set to true.
                            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(ds_data.optJSONObject(position)),marker_intent);
                            if (legacy_args != null) {
                                Utils.copyBundleValue("legacy_args", legacy_args, marker_intent);
                            }
                            Utils.copyBundleValue("isChild", true, marker_intent);
                        }
                        return marker_intent;
                    }
                });
            }
        }catch (Exception e ){
            e.printStackTrace();
        }
        // Records without a location are skipped: with three records where index 1 has no
        // location, positions holds two items with list positions 0 and 2.
        positions = new ArrayList<>();


        if(ds_data != null && ds_data.length() > 0) {
            location_binder = new MIADefaultLocationBinder(ds_data);
            location_binder = new MIADefaultLocationBinder(ds_data);
            for (int i = 0; i < ds_data.length(); i++) {
                LatLng latLng = location_binder.getLocation(i);
                if (latLng != null) {
                    MIAMapViewItem item = new MIAMapViewItem(latLng, null);
                    item.setMarkerIcon(getMapPinBitmapDrawable());
                    item.setList_position(i);
                    positions.add(item);
                }
            }
        }

        // initMapView receives both the full ds_data and the filtered positions.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mapView.initMapView(getActivity(),location_binder,ds_data,inflater,null,positions,showUserLocation);

    }

    // Returns the named drawable, or null when it cannot be loaded, because getIdentifier gives 0
    // for an unknown name and getDrawable(0) throws; only a successful load sets the
    // custom-drawable flag.
    private BitmapDrawable getMapPinBitmapDrawable(){
        if(pin_image != null && !pin_image.equalsIgnoreCase("")) {
            try {
                BitmapDrawable markerIcon;
                markerIcon = (BitmapDrawable) getContext().getResources()
                        .getDrawable(getContext().getApplicationContext().getResources()
                                .getIdentifier(pin_image, "drawable", getContext().getPackageName()));
                if(markerIcon != null)
                    mapView.setHasCustomDrawable(true);
                return markerIcon;
            } catch (Exception e) {
                return null;
            }
        }else{
            // Without a pin_image, the bundled map_pin is loaded with a scale of 1.
            BitmapDrawable map_pin = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1, getActivity());
            return map_pin;
        }

    }

    // The payload carries tag "1", which setFocus reads as a request to focus on the user, so
    // sending this payload back switches the focus over.
    private void didFocusOnPin(){
        JSONObject obj = new JSONObject();
        try{
            obj.put("title",navBarIconFocusUser);
            obj.put("button_id",navBarButtonId);
            obj.put("tag","1");
        }catch (JSONException e){
            e.printStackTrace();
        }
        fireSignal("onDidFocusPin",obj);
    }

    // The payload carries tag "0", which setFocus reads as a request to focus on the pins.
    private void didFocusOnUser(){
        JSONObject obj = new JSONObject();
        try{
            obj.put("title",navBarIconFocusPin);
            obj.put("button_id",navBarButtonId);
            obj.put("tag","0");
        }catch (JSONException e){
            e.printStackTrace();
        }
        fireSignal("onDidFocusUser",obj);
    }

    // The tag is compared as text; a missing tag becomes the string "null" and so selects the
    // pins, and a payload that is not a JSONObject is ignored.
    private void setFocus(Object message){
        if(message!=null && message instanceof JSONObject){
            if((""+((JSONObject) message).opt("tag")).equalsIgnoreCase("1"))
                setFocusOnUserLocation(null);
            else
                setFocusOnPin(null);
        }

    }

    private void setFocusOnPin(Object message){
        mapView.centerOnPins();
        didFocusOnPin();
    }

    private void setFocusOnUserLocation(Object message){
        mapView.centerOnUser();
        didFocusOnUser();
    }

    // The payload must be a JSONArray or null; null clears the pins.
    private void addAnnotationData(Object message){
        JSONArray data = (JSONArray)message;
        if(data != null)
            ds_data = data;
        else
            ds_data = new JSONArray();

        buildMap();
    }

}
