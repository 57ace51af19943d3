package com.zentetix.miacore.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * The device position for screens that show distances. Created with a context it reads the last
 * known position of the enabled providers and keeps listening for updates until stopUsingGPS;
 * without the location permission, or with no provider enabled, the position stays 0, 0 and
 * canGetLocation() is false.
 */
public class GPSTracker extends Service implements LocationListener {

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

	private static GPSTracker instance;

	private Context mContext;
	private LocationManager locationManager;
	private Location location;
	private double latitude;
	private double longitude;
	private boolean canGetLocation = false;

	public GPSTracker() {
	}

	public GPSTracker(Context context) {
		mContext = context;
		getLocation();
	}

	/**
	 * The shared tracker, created on first use.
	 */
	public static synchronized GPSTracker getInstance(Context context) {
		if (instance == null) {
			instance = new GPSTracker(context.getApplicationContext());
		}
		return instance;
	}

	private void getLocation() {
		try {
			if (mContext == null || !LocationProvider.hasLocationPermissions(mContext)) {
				return;
			}
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return;
			}
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			canGetLocation = gpsEnabled || networkEnabled;
			if (networkEnabled) {
				listen(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsEnabled) {
				listen(LocationManager.GPS_PROVIDER);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the provider's last fix when it is newer than the one held, and subscribes to it.
	 */
	private void listen(String provider) throws SecurityException {
		locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this,
				Looper.getMainLooper());
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null && (location == null || last.getTime() > location.getTime())) {
			setLocation(last);
		}
	}

	private void setLocation(Location newLocation) {
		location = newLocation;
		latitude = newLocation.getLatitude();
		longitude = newLocation.getLongitude();
	}

	/**
	 * Stops the updates; the last position is kept.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (instance == this) {
			instance = null;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getLatitudeString() {
		return String.valueOf(latitude);
	}

	public String getLongitudeString() {
		return String.valueOf(longitude);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public void setCanGetLocation(boolean canGetLocation) {
		this.canGetLocation = canGetLocation;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (newLocation != null) {
			setLocation(newLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
