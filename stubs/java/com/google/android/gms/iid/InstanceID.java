// Stand-in for Google's Instance ID (play-services-iid), which no registry here serves. The push
// host is an outside service, so a token is a local id: made once for each sender and scope,
// kept in the app's preferences, and handed out again on every later call.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid.standin";

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null || scope.length() == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}
}
