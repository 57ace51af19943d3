package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a Skype call to the contact's Skype name (detail screens' Skype button). Without Skype on
 * the device its store page opens instead.
 */
public class SkypeHelper {

	private static final String SKYPE_PACKAGE = "com.skype.raider";

	public static void initiateSkypeUri(Activity activity, String skypeId) {
		if (activity == null || skypeId == null || skypeId.trim().length() == 0) {
			return;
		}
		Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skypeId.trim() + "?call"));
		call.setPackage(SKYPE_PACKAGE);
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(call);
		} catch (ActivityNotFoundException e) {
			Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SKYPE_PACKAGE));
			store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(store);
			} catch (ActivityNotFoundException noStore) {
				noStore.printStackTrace();
			}
		}
	}
}
