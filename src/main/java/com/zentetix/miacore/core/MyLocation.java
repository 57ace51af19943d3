/*
 * A plain holder of the Location object, with latitude, longitude and speed kept as separate
 * fields. Each setter writes only its own field, so the values agree only when the caller sets
 * them together.
 */
package com.zentetix.miacore.core;

import android.location.Location;

/**
 * The last position LocationProvider knows: 0, 0 until a fix arrives.
 */
public class MyLocation {

	private Location location;
	private double lat;
	private double lng;
	private float speed;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
