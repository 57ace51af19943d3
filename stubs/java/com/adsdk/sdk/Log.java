// Stand-in for the AdSDK library (com.adsdk.sdk), which no registry here serves: its log, which
// writes to the Android log.
package com.adsdk.sdk;

public final class Log {

	private Log() {
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}
}
