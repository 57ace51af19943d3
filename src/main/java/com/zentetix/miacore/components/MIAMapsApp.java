/*
 * Opens an external maps app with directions and has no view of its own. r_location stores the
 * destination, and r_open resolves the device's current position as the source. When that
 * resolution finishes, callback builds a maps query from both points and starts an ACTION_VIEW
 * Intent. r_open_location does both in that order.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.BasicListener;
import com.zentetix.miacore.core.LocationProvider;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

@Receptors({
        @Receptor(value = {"r_open", "onOpen"}),
        @Receptor(value = {"r_location","onLocation"}),
        @Receptor(value = {"r_open_location","onOpenLocation"})
})
public class MIAMapsApp extends MIABaseComponent implements BasicListener{

    // Reset to 0,0 on every location message and replaced only when the payload is a Location.
    private Location destination = null;
    private Location source = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so the stored locations are kept; readiness is
        // reported at creation because there is no view to wait for.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String targetUid, String senderUid, Object message) {
        return null;
    }

    private void onOpen(Object message){
        updateSourceLocation(this);
    }


    @Override
    public void callback() {
        String gps = "http://maps.google.com/maps?";
        if(null != destination) {
            gps = gps + "daddr="+destination.getLatitude()+","+destination.getLongitude();
        }
        if(null != source) {
            gps = gps+"&saddr="+source.getLatitude()+","+source.getLongitude();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gps));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no installed app can open this url
        }
    }

    // The reset comes first, so a payload that is not a Location leaves the destination at 0,0
    // instead of the previous value.
    private void onLocation(Object payload){
        initDestinationLocation();
        if(payload != null && payload instanceof Location)
            destination = (Location) payload;
    }

    private void onOpenLocation(Object payload) {
        onLocation(payload);
        onOpen(null);
    }

    private void initSourceLocation(){
        source = new Location("");
        source.setLatitude(0);
        source.setLongitude(0);
    }

    private void initDestinationLocation(){
        destination = new Location("");
        destination.setLatitude(0);
        destination.setLongitude(0);
    }

    // The source is set to 0,0 before the permission request; the listener runs from the
    // permission response, so the maps Intent is built only after that. If building the request
    // throws, the source is set back to 0,0 and the listener is not called.
    private void updateSourceLocation(final BasicListener listener) {
        initSourceLocation();
        try {
                PermissionManager.getInstance().buildRequest(UIService.getVisibleActivity(), new String[]{Manifest.permission_group.LOCATION}, new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> access_allowed, ArrayList<Permission> permission_denied, ArrayList<Permission> permission_rejected) {
                        if (permission_denied.size() > 0 || permission_denied.size() == permission_rejected.size() || access_allowed.contains(Manifest.permission_group.LOCATION)) {
                            LocationManager locationManager = (LocationManager) MIABundle.getInstance().getSystemService(Context.LOCATION_SERVICE);
                            List<String> providers = locationManager.getProviders(true);
                            // Enabled providers are walked from last to first, so the last-listed
                            // provider with a known fix wins; if none has one, the source ends up
                            // null.
                            for (int i = providers.size() - 1; i >= 0; i--) {
                                // Permission is checked again for each provider; without it that
                                // step sets the source to null.
                                if(LocationProvider.hasLocationPermissions(MIABundle.getInstance())) {
                                    source = locationManager.getLastKnownLocation(providers.get(i));
                                } else {
                                    source = null;
                                }
                                if (source != null)
                                    break;
                            }
                        }
                        if (listener != null)
                            listener.callback();
                    }
                });

        }catch(Exception e){
            initSourceLocation();
        }
    }

}
