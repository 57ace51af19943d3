/*
 * Shows one location on an embedded Google map with a tinted pin and a small circle, and turns
 * taps into outgoing events. The location starts at latitude 0, longitude 0 and is replaced when a
 * Location arrives through onLocation. Both onLocation and onPinImage request the map again, and
 * onMapReady then redraws everything from the current location field. A tap on the button overlay
 * fires locationTapped with the coordinates, while a tap on the marker's info window opens a maps
 * directions URL in a VIEW intent. The fragment lifecycle callbacks are forwarded to the MapView,
 * which needs them to render.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotations pair the receptor names with the private handler methods below, and the signal
 * name with the key that the tap handler passes to fireSignal.
 */
@Receptors({
        @Receptor({"r_location", "onLocation"}),
        @Receptor({"r_pin_image", "onPinImage"}),
})

@Signals({
        @Signal({"s_location_tapped", "locationTapped"})
})

public class MIAPlaceLocationView extends MIABaseComponent implements OnMapReadyCallback {
    // Assigned in onCreateView and used by every lifecycle override and by reloadLocation.
    private MapView mapView;

    private Button clickableLayout;

    // The point drawn on the map and sent on taps; it is reset to 0,0 each time the view is
    // created and replaced only by onLocation.
    private Location location = null;

    private FrameLayout root;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Every new view starts at latitude 0, longitude 0, which the info window click handler
        // treats as having no destination.
        this.location = new Location("");
        this.location.setLatitude(0f);
        this.location.setLongitude(0f);

        try {
            root = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_place_location_view, container, false);

            clickableLayout = (Button) root.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the payload with the coordinates both at top level and nested under
                    // geolocation, e.g. 45.46, 9.19 gives
                    // {"lat":45.46,"lng":9.19,"geolocation":{"lat":45.46,"lng":9.19}}. A
                    // JSONException is only printed, and the signal is still fired with whatever
                    // keys were added.
                    JSONObject field = new JSONObject();
                    try {
                        field.put("lat", location.getLatitude());
                        field.put("lng", location.getLongitude());

                        JSONObject geolocation = new JSONObject();
                        geolocation.put("lat", location.getLatitude());
                        geolocation.put("lng", location.getLongitude());
                        field.put("geolocation", geolocation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    fireSignal("locationTapped", field);
                }
            });

            // Initializing Maps before the MapView is created makes classes such as
            // BitmapDescriptorFactory usable when onMapReady builds the pin.
            MapsInitializer.initialize(getActivity());
            mapView = (MapView) root.findViewById(R.id.map);
            // MapView does not follow the fragment lifecycle on its own, so this onCreate and the
            // overrides below pass each event on to it.
            mapView.onCreate(savedInstanceState);

            // Styling runs first; onMapReady is called later and asynchronously, once the map is
            // available.
            styleComponent(root);
            mapView.getMapAsync(this);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    // Each of these overrides calls super and then forwards the same event to mapView, which the
    // Maps SDK needs in order to load, save state and release the map.
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Redraws the whole map from the location field each time it runs, which happens after
        // onCreateView and after every reloadLocation.
        if (mapView != null) {
            if (googleMap != null) {
                // The map stays hidden while markers and the camera are rebuilt, and is made
                // visible again at the end of this block.
                mapView.setVisibility(View.GONE);
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                LatLng point;
                // onLocation only ever assigns a non-null Location, and the null branch falls back
                // to the same 0,0 point.
                if (location != null) {
                    point = new LatLng(location.getLatitude(),location.getLongitude());
                } else {
                    point = new LatLng(0f,0f);
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));

                // Loads the map_pin drawable scaled by 0.75, converts it to a bitmap and passes it
                // with the primary color to BitmapUtils.colorBitmap; the cast expects the loader
                // to return a BitmapDrawable.
                Bitmap myPin = BitmapUtils.colorBitmap(
                        BitmapUtils.bitmapDrawableToBitmap((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity())),
                        getResources().getColor(R.color.zentetix_color_primary));

                // Clearing first removes the marker and circle from the previous run, so repeated
                // reloads leave only one of each.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().
                        position(point).
                        icon(BitmapDescriptorFactory.fromBitmap(myPin)));

                // Draws a red outline with a 25 metre radius around the point; moveCamera above
                // centres it, and the animated zoom to level 15 follows.
                CircleOptions circleOptions1 = new CircleOptions().center(point).radius(25.0d).strokeColor(Color.RED);
                googleMap.addCircle(circleOptions1);

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));

                // getInfoWindow returning null keeps the default frame. getInfoContents asks
                // inflateMarkerView with an empty address, so that call returns {null, marker};
                // null is returned here and the map uses its default contents.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        Object[] params = inflateMarkerView("", "", null, marker);
                        return (View) params[0];
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        try {
                            double[] latlng = new double[]{location.getLatitude(), location.getLongitude()};
                            String lat = String.valueOf(latlng[0]);
                            String lng = String.valueOf(latlng[1]);
                            String map_uri = null;
                            // String.valueOf of a double always keeps a decimal part, so a point
                            // at the origin gives "0.0" and "0.0" and is caught by the third pair,
                            // which leads to daddr=0,0. Every other point uses its own
                            // coordinates, e.g. 45.46, 9.19 gives daddr=45.46,9.19.
                            boolean cannotNavigate = Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"));
                            if (!cannotNavigate) {
                                map_uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                            } else {
                                map_uri = "http://maps.google.com/maps?daddr=0,0";
                            }

                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(map_uri));
                            // Adds an isChild flag of true to the intent before launching; any
                            // failure, including having no activity to handle the URL, is printed
                            // and ignored.
                            Utils.copyBundleValue("isChild", true, browser);
                            startActivity(browser);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                mapView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Builds custom info window contents only when shopAddress is non-empty. It inflates
    // info_current_location, shows the upper-cased title and the address styled from app settings
    // keys, and puts icon-font glyphs into the two icon views. Otherwise, or if any step throws,
    // it returns the vi and markerStore it was given, unchanged, as the two-element array {view,
    // marker}.
    public Object[] inflateMarkerView(String shopAddress, String storeName, View vi, Marker markerStore) {
        Object returnObject[] = new Object[]{vi, markerStore};
        try {
            if(Utils.isNotEmpty(shopAddress)){
                vi = LayoutInflater.from(getContext()).inflate(R.layout.info_current_location, null);
                TextView txtAddress = (TextView) vi.findViewById(R.id.ivAddress);
                txtAddress.setVisibility(View.VISIBLE);
                TextView title = (TextView) vi.findViewById(R.id.currentPlaceTitle);
                if (Utils.isNotEmpty(storeName)) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(storeName!=null? storeName.toUpperCase():"");

                    // Each style key is applied only if app_settings contains it; a size that is
                    // not a float makes Float.valueOf throw, and the outer catch then returns the
                    // original arguments.
                    if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
                        float size = Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size"));
                        title.setTextSize(size);
                    }
                    if(IPConstants.app_settings.containsKey("app_std_title_table_color")){
                        title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }
                    if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
                        String nome_font = IPConstants.getKeySafely("app_std_title_table_font_android");
                        Typeface tf_bold = FontManager.getInstance(getContext()).getFont(nome_font);
                        title.setTypeface(tf_bold);
                    }
                }
                else title.setVisibility(View.GONE);

                TextView addressTxt = (TextView) vi.findViewById(R.id.currentLocaionAddress);
                if(Utils.isNotEmpty(shopAddress)){
                    addressTxt.setVisibility(View.VISIBLE);

                    addressTxt.setText(shopAddress);
                    if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
                        float size = Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size"));
                        addressTxt.setTextSize(size);
                    }
                    if(IPConstants.app_settings.containsKey("app_std_subtitle_table_color")){
                        int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color"));
                        addressTxt.setTextColor(color);
                    }
                    if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
                        String nome_font = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        Typeface tf_bold = FontManager.getInstance(getContext()).getFont(nome_font);
                        addressTxt.setTypeface(tf_bold);
                    }
                }
                else addressTxt.setVisibility(View.GONE);

                TextView distance =  (TextView) vi.findViewById(R.id.disclosure_icon);
                distance.setVisibility(View.VISIBLE);
                // When FontManager finds webFont.ttf, the marker and disclosure views show grey
                // size-20 glyphs taken from the icon_marker_location and icon_disclosure1
                // settings. Without that font the disclosure view is hidden and txtAddress keeps
                // its layout text.
                Typeface tf = FontManager.getInstance(getContext()).getFont("webFont.ttf");
                if(tf!=null){
                    txtAddress.setTypeface(tf);
                    distance.setTypeface(tf);

                    txtAddress.setTextColor(getResources().getColor(R.color.grey));
                    distance.setTextColor(getResources().getColor(R.color.grey));

                    txtAddress.setTextSize(20.0f);
                    distance.setTextSize(20.0f);

                    String iconMarker = IPConstants.getKeySafely("icon_marker_location");
                    String iconDisclosure = IPConstants.getKeySafely("icon_disclosure1");
                    txtAddress.setText(Html.fromHtml(Utils.getIconCharacter(iconMarker)));
                    distance.setText(Html.fromHtml(Utils.getIconCharacter(iconDisclosure)));

                } else distance.setVisibility(View.GONE);

                returnObject[0] = vi;
                returnObject[1] = markerStore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Receives a Location object and reloads the map.
     */
    private void onLocation(Object tip) {
        // Anything other than a non-null Location is ignored and leaves the map as it is.
        if ((tip != null) && (tip instanceof Location)) {
            this.location = (Location) tip;
            reloadLocation();
        }
    }

    // The argument is not read, and the pin is always rebuilt from the map_pin drawable, so this
    // only triggers a redraw.
    private void onPinImage(Object tip) {
        reloadLocation();
    }

    private void reloadLocation() {
        // getMapAsync calls onMapReady again, which redraws from the current location; mapView
        // must already have been set by onCreateView.
        mapView.getMapAsync(this);
    }

    // Direct messages are not handled; null is returned for every origin and tag.
    @Override
    public Object onMessageReceived(String origin, String tag, Object message) {
        return null;
    }
}
