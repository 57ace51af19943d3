package com.zentetix.miacore.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.adsdk.sdk.Log;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;

/**
 * Provide device position.
 */
public class LocationProvider extends  Service implements LocationListener{

	/** indicate that the gps is enabled */
	boolean isGPSEnabled = false;

	/** The is newtwork enabled. */
	boolean isNetworkEnabled = false;

	/** The can get location. */
	boolean canGetLocation = false;

	/** Minimum distance in meters for updates. */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	/** The min time. */
	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

	/** The Constant PARAM_IN_MSG. */
	public static final String PARAM_IN_MSG = "imsg";

	/** The Constant PARAM_OUT_MSG. */
	public static final String PARAM_OUT_MSG = "omsg";

	/** Output messenger. */
	private Messenger outMessenger;

	/** The location manager. */
	LocationManager lm;

	/** My location. */
	public MyLocation myLocation = new MyLocation();

	/** The context the location provider is used in. */
	private Context mContext;

	/** The Constant TAG. */
	private static final String TAG = "MyLocationProvider";

	/** Binder given to clients */
	private final IBinder mBinder = new LocationBinder();

	/**
	 * Class used for the client Binder.
	 */
	public class LocationBinder extends Binder {
		/**
		 * Lets in-process clients reach this service instance directly.
		 */
		LocationProvider getService() {
			// Return this instance so clients can call public methods
			return LocationProvider.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Logger.onChannel(Channel.DEBUG , "# BINDING SERVICE LOCATION PROVIDER");
		final Bundle extras = intent.getExtras();
		if(extras != null){
			// An optional Messenger passed under the "MESSENGER" extra; it is kept only when
			// extras exist.
			outMessenger = (Messenger) extras.get("MESSENGER");
		}

		return mBinder;
	}

	@Override
	public ComponentName startService(final Intent service) {
		return super.startService(service);
	}

	@Override
	public boolean stopService(final Intent intent) {
		// lm is set only by the context constructor, so an instance made by the no-arg constructor
		// has no registered updates to remove.
		if (lm != null && hasLocationPermissions(mContext)) {
			lm.removeUpdates(this);
		}
		return super.stopService(intent);
	}


	/**
	 * Default constructor.
	 */
	public LocationProvider() {

	}

	/**
	 * Constructor will create the system LocationManager object.
	 *
	 * @param context            the context in which the location provider will be used
	 */
	public LocationProvider( final Context context ) {
		mContext = context;
		attachBaseContext(context);
		// Every method that uses lm or mContext depends on this constructor having been used.
		lm = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
		Logger.onChannel(Channel.DEBUG , "# CREATING LOCATION PROVIDER");
	}

	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public MyLocation getPosition () {
		Logger.onChannel(Channel.DEBUG , "# GETTING POSITION IN LOCATION PROVIDER");

		final String provider = retrieveProvider();
		if (provider!=null) {

			if (hasLocationPermissions(mContext)) {

				// A cached fix is used at once. Otherwise updates are requested, and myLocation
				// fills in only when onLocationChanged fires.
				if (lm.getLastKnownLocation(provider) != null) {
					getLastKnownLocation(provider);
				}
				else {
					subscribeToLocationUpdates(provider);
				}
			}
		}

		// The same mutable instance is returned on every call and is updated in place by later
		// fixes.
		return myLocation ;
	}

	/**
	 * Retrieve provider.
	 *
	 * @return the string
	 */
	private String retrieveProvider() {
		Logger.onChannel(Channel.DEBUG , "# RETRIEVING PROVIDER IN LOCATION PROVIDER");
		// Without permission this stays "network"; getPosition then skips the lookup through its
		// own permission check.
		String provider = "network";

		if (hasLocationPermissions(mContext)) {

			// Network is chosen when only network has a last fix. Otherwise GPS is preferred if
			// enabled, and network is the fallback even when disabled.
			if ( lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) == null && lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER) != null) {
				provider = android.location.LocationManager.NETWORK_PROVIDER;

			}
			else {

				if ( isGpsEnable(lm) ){
					provider = android.location.LocationManager.GPS_PROVIDER;
				} else if ( isNetwrokEnabled(lm) ){
					provider = android.location.LocationManager.NETWORK_PROVIDER;
				} else {
					provider = android.location.LocationManager.NETWORK_PROVIDER;
				}
			}
		}

		return provider;
	}

	/**
	 * Subscribe to location updates.
	 */
	public void subscribeToLocationUpdates(String provider){
		Logger.onChannel(Channel.DEBUG , "# SUBSCRIBING TO LOCATION UPDATES LOCATION PROVIDER");

		if (hasLocationPermissions(mContext)) {
			// Updates arrive at most every 60000 ms and after at least 10 m of movement. They stay
			// registered until stopService.
			lm.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
	}

	/**
	 * Gets the last known location.
	 *
	 * @param provider the provider
	 */
	public void getLastKnownLocation(String provider) {
		Logger.onChannel(Channel.DEBUG , "# GETTING LAST KNOWN LOCATION LOCATION PROVIDER");

		if (hasLocationPermissions(mContext)) {
			setLocationLatLng(lm.getLastKnownLocation(provider));
		}

	}

	/**
	 * Checks if the network provider is enabled.
	 *
	 * @param lm the location manager
	 * @return TRUE if the network provider is enabled
	 */
	private boolean isNetwrokEnabled(LocationManager lm){

		boolean net = false;

		if(lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			net = true;
		}

		//return the result
		return net;
	}

	/**
	 * Checks if is gps enable.
	 *
	 * @param lm the location manager
	 * @return TRUE if the GPS is enabled
	 */
	private boolean isGpsEnable(LocationManager lm){

		boolean gps = false;

		if( lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			gps = true;
		}

		//return the result
		return gps;
	}

	/**
	 * Fired by the Android system when the user's location has changed. We use this
	 * notification to update our own location object.
	 *
	 * @param location the location
	 */
	@Override
	public void onLocationChanged(final Location location) {
		Log.i(TAG, "onLocationChanged");

		setLocationLatLng(location);
	}

	/**
	 * Sets my location.
	 *
	 * @param location the location
	 */
	private void setLocationLatLng(Location location) {
		// location must be non-null; getPosition checks the last known fix before reaching here.
		myLocation.setLocation(location);
		myLocation.setLat(location.getLatitude());
		myLocation.setLng( location.getLongitude());
		myLocation.setSpeed(location.getSpeed());
	}

	/**
	 * Checks for location permissions.
	 *
	 * @param context, activity context
	 * @return true, if successful
	 */
	public static boolean hasLocationPermissions(Context context) {

		boolean hasPermission = false;
		// Either coarse or fine permission is enough.
		if(PermissionManager.getInstance().checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				|| PermissionManager.getInstance().checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			hasPermission = true;
		}
		return hasPermission;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider state changes are ignored; a disabled provider simply stops delivering updates.
		return;
	}

	@Override
	public void onProviderEnabled(String provider) {
		return;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		return;
	}


}
