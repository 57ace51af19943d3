package com.zentetix.miacore.core;

import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;

/**
 * One pin of a MIAMapView: where it stands, its icon, an optional text shown when it is tapped,
 * and the index of the data row it comes from (-1 when it stands for no row).
 */
public class MIAMapViewItem {

	private LatLng location;
	private BitmapDrawable markerIcon;
	private String text;
	private int list_position = -1;

	public MIAMapViewItem(LatLng location, BitmapDrawable markerIcon) {
		this.location = location;
		this.markerIcon = markerIcon;
	}

	public LatLng getLocation() {
		return location;
	}

	public BitmapDrawable getMarkerIcon() {
		return markerIcon;
	}

	public void setMarkerIcon(BitmapDrawable markerIcon) {
		this.markerIcon = markerIcon;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getList_position() {
		return list_position;
	}

	public void setList_position(int list_position) {
		this.list_position = list_position;
	}
}
