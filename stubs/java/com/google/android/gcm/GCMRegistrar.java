// Stand-in for the old GCM client library (gcm.jar, com.google.android.gcm), which no registry
// here serves. The push host is an outside service, so the registration id is a local id, made
// once and kept in the app's preferences, and the "registered on server" flag is kept beside it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm.standin";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String ON_SERVER = "registered_on_server";

	private GCMRegistrar() {
	}

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences preferences = preferences(context);
		String id = preferences.getString(REGISTRATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(REGISTRATION_ID, id).commit();
		}
		return id;
	}

	public static void setRegisteredOnServer(Context context, boolean registered) {
		preferences(context).edit().putBoolean(ON_SERVER, registered).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
