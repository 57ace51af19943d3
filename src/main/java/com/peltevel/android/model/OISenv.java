// Stand-in: the OIS ad SDK's device environment (an ad service's), which the first commit does
// not hold. It answers the values that fill the placeholders of ad request URLs from the Android
// context the model was made with; ids that need a special permission (IMEI, MAC), a custom id
// and the location are not read and stay empty.
package com.peltevel.android.model;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class OISenv {

	private static Context context;

	public OISenv(Context context) {
		OISenv.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static Context context() {
		return context != null ? context : OISmodel.getContext();
	}

	public static String os() {
		return "Android";
	}

	public static String osVersion() {
		return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
	}

	/** The screen size in px, as "widthxheight". */
	public static String screenRes() {
		if (context() == null) return "";
		DisplayMetrics metrics = context().getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static String carrier() {
		try {
			TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
			String name = telephony != null ? telephony.getNetworkOperatorName() : null;
			return name != null ? name : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** "wifi", "mobile", "other" or "none". */
	public static String connectionType() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
			if (info == null || !info.isConnected()) return "none";
			if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile";
			return "other";
		} catch (Exception e) {
			return "none";
		}
	}

	/** "portrait" or "landscape". */
	public static String orientation() {
		if (context() != null && context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		return "portrait";
	}

	public static String appName() {
		if (context() == null) return "";
		CharSequence label = context().getApplicationInfo().loadLabel(context().getPackageManager());
		return label != null ? label.toString() : context().getPackageName();
	}

	public static String geoLat() {
		return "";
	}

	public static String geoLong() {
		return "";
	}

	public static String androidId() {
		if (context() == null) return "";
		String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public static String imei() {
		return "";
	}

	public static String macId() {
		return "";
	}

	public static String customDeviceId() {
		return "";
	}
}
