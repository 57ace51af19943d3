/*
 * Shows a set of location records as pins on an MIAMapView that is added to the map_layout
 * container. The first record is built from the launching intent's lat, lng, name, title, image
 * and address extras, and any maps stored under "ds_data" in the ObjectStore follow it. If any
 * record's "class" value is LocationsListActivity, tapping a pin yields an intent to the
 * LocationDetailAdvancedViewController class carrying that pin's record; otherwise pin taps yield
 * no intent. After the map is set up, a center-on-pins button is configured and the location
 * permission group is requested.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Class LocationsOnMapActivity builds its data source from the intent
 * extras and the stored "ds_data" object and renders it in the Map view.
 */
public class LocationsOnMapActivity extends ZenteTixActivity {

    /** The data source. */
    private ArrayList<HashMap<String, Object>> ds_data = new ArrayList<HashMap<String, Object>>();

    /** The map view. */
    private MIAMapView mapView = null;

    /** Whether the data comes from a locations list. */
    private boolean isLocationsList = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception in any of these steps is printed and the rest of the block is skipped, so a
        // failure inside onCreateContentView also skips setLeftMenu and hideProgressDialog.
        try {
            setContentView(R.layout.locations_on_map, R.id.map_layout);
            this.onCreateContentView();
            this.setLeftMenu();
            this.hideProgressDialog();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onCreateContentView() {

    	// The map view is created outside every try block because it is added to map_layout below
    	// even when its initialisation fails.
    	mapView = new MIAMapView(getActivity());

        // The list is reset so each call starts empty; when the intent record is built without
        // error it sits at position 0 and stored records follow from position 1.
        ds_data = new ArrayList<HashMap<String, Object>>();
        try {
            JSONObject data = new JSONObject();
            data.put("lat",Utils.getBundleValue(getIntent(), "lat"));
            data.put("lng",Utils.getBundleValue(getIntent(), "lng"));
            data.put("name",Utils.getBundleValue(getIntent(), "name"));
            data.put("title",Utils.getBundleValue(getIntent(), "title"));
            data.put("image",Utils.getBundleValue(getIntent(), "image"));
            data.put("address",Utils.getBundleValue(getIntent(), "address"));

            ds_data.add(JSONUtils.JSONObjectToHashMap(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ObjectStore objectStore = new ObjectStore(this);
        if (objectStore.contains("ds_data")) {

            // Stored elements may be plain HashMaps or Gson LinkedTreeMaps, which are converted;
            // elements of any other type are dropped, so ds_data positions can differ from
            // positions in the stored list.
            final ArrayList<?> tmp_ds_data = objectStore.get("ds_data",
                    ArrayList.class);
            for (int i = 0; i < tmp_ds_data.size(); i++) {
                if (tmp_ds_data.get(i) instanceof HashMap) {
                    ds_data.add((HashMap<String, Object>) tmp_ds_data.get(i));
                } else if (tmp_ds_data.get(i) instanceof LinkedTreeMap) {
                    ds_data.add(HashMapUtils
                            .linkedTreeMapToHashMap((LinkedTreeMap<?, ?>) tmp_ds_data
                                    .get(i)));
                }
            }
            // The stored list is removed once read, so a later launch finds no "ds_data" unless it
            // is stored again.
            objectStore.remove("ds_data");
        } else {
        	Logger.onChannel(Channel.DEBUG , "# DS_DATA OBJECT NOT PASSED IN");
        }
        try {
            for (int i = 0; i < ds_data.size(); i++) {

                final HashMap<String, Object> item = (HashMap<String, Object>) ds_data
                        .get(i);
                // The check is case-insensitive and stops at the first match; one matching record
                // switches pin taps on for every pin.
                if (item.containsKey("class")
                        && item.get("class") != null
                        && item.get("class").toString()
                        .equalsIgnoreCase("LocationsListActivity")) {
                    isLocationsList = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.onChannel(Channel.DEBUG , "# IS LOCATIONS LIST MODE ? " + isLocationsList);

        try {
            // initialize the map view
            mapView.setId(R.id.mia_map_view);

            MIAMapView.OnMapListener onMapListener = new MIAMapView.OnMapListener() {
                @Override
                public void onClickListener(View marker,LatLng source, LatLng mapClick) {
                    MessageModel mmodel = new MessageModel();
                    mmodel.setTrigger_event("hide");
                }

                @Override
                public void onAnnotationSelected(View marker) {

                }

                @Override
                public void onAnnotationUnselected(View marker) {

                }
            };

            mapView.setOnMapListener(onMapListener);

            // The marker-intent callback is installed only when the map view has none yet.
            if(mapView.getOnLoadMarkerView() == null) {
                mapView.setOnLoadMarkerView(new MIAMapView.OnLoadMarkerView() {

                    @Override
                    public Intent getMarkerIntent(int position){

                        // When no record marked this as a locations list, no intent is produced
                        // for any pin.
                        if(isLocationsList == false) {
                            return null;
                        }
                        Intent openTap = null;
                        try{
                            openTap = new Intent(LocationsOnMapActivity.this,
                                    Factory.of(Controller.class)
                                            .getControllerClass("LocationDetailAdvancedViewController"));

                            // Record values are copied only for a valid index; with three records,
                            // position 3 copies nothing but the intent still receives "isChild".
                            if(ds_data != null && ds_data.size() > position) {
                                Utils.copyBundleValues(ds_data.get(position), openTap);
                            }
                            Utils.copyBundleValue("isChild", true, openTap);

                        }catch(Exception e){
                            e.printStackTrace();
                            return null;
                        }

                        return openTap;

                    }
                });
            }

            // initialize the renderer
            MIABaseBindingLocation locationPinBinder = null;
            ArrayList<MIAMapViewItem> viewItems = new ArrayList<MIAMapViewItem>();

            // With no records the binder stays null and an empty item list is passed to
            // initMapView.
            if (ds_data != null && ds_data.size() > 0) {

                locationPinBinder = new MIADefaultLocationBinder(JSONUtils.ArrayListToJSONArray(ds_data));

                Logger.onChannel(Channel.DEBUG , "# LOADING MAP PINS");

                for (int i = 0; i < ds_data.size(); i++) {

                    // Records without a location get no pin, and setList_position keeps the
                    // ds_data index; if records 0 and 2 have locations but record 1 does not, two
                    // pins are made with positions 0 and 2, matching the position later passed to
                    // getMarkerIntent.
                    LatLng loc = locationPinBinder.getLocation(i);
                    if (loc != null) {

                        BitmapDrawable map_marker = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(
                                R.drawable.map_pin, 1, getActivity());
                        MIAMapViewItem viewItem = new MIAMapViewItem(loc, map_marker);
                        viewItem.setList_position(i);
                        viewItems.add(viewItem);
                    } else {
                        continue;
                    }
                }
            }
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mapView.createMapView(this, null);

            // The same records are passed again as a JSON array alongside the binder and the pin
            // items.
            mapView.initMapView(getActivity(), locationPinBinder, JSONUtils.ArrayListToJSONArray(ds_data),
                    layoutInflater, null, viewItems, true);

        } catch (Exception exc) {
            // A failure while building the map is printed and the view is still added to the
            // layout below.
            exc.printStackTrace();
        }
        ((RelativeLayout) findViewById(R.id.map_layout))
                .addView(mapView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

        AwesomeTextView centerMapButton = (AwesomeTextView) findViewById(R.id.tvbtn_center_map);

        // The button is optional in the layout, so it is configured only when found.
        if (centerMapButton != null) {

            centerMapButton.setBackgroundColor(Color.TRANSPARENT);
            centerMapButton.setVisibility(View.VISIBLE);
            // The label is an HTML character reference drawn with the webFont typeface and tinted
            // with the navbar icon color from app settings.
            centerMapButton.setText(Html.fromHtml("&#xf041"));
            centerMapButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            centerMapButton.setTypeface(webFont);
            centerMapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            centerMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap recenters the map on the loaded pins.
                    mapView.centerOnPins();
                }
            });
        }

        // Request location permissions
        String groupPermission = "android.permission-group.LOCATION";

        try {

            // Location access is requested for the whole permission group only after the map and
            // button are in place; a failure building the request is printed and does not affect
            // the map.
            PermissionManager.getInstance().buildRequest(activity, new String[] { groupPermission },
                    new ResponseCallback() {
                        @Override
                        public void onResponseReady(
                                ArrayList<String> requestedCodes,
                                ArrayList<Permission> approvedPermissions,
                                ArrayList<Permission> deniedPermissions) {

                            if (approvedPermissions.size() > 0) {

                            } else if (deniedPermissions.size() > 0) {

                            }

                        }
                    });

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
