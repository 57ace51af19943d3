package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

/**
 * Reads map pins out of data source rows: each subclass knows where a row keeps its position,
 * title, subtitle and image.
 */
public abstract class MIABaseBindingLocation {

    protected JSONArray data;

    public MIABaseBindingLocation(JSONArray data) {
        this.data = data != null ? data : new JSONArray();
    }

    public abstract LatLng getLocation(int currentIndex);

    public abstract String getTitle(int currentIndex);

    public abstract String getSubtitle(int currentIndex);

    public abstract String getImage(int currentIndex);
}
