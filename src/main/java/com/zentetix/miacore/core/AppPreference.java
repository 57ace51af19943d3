package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences (one SharedPreferences file), shared by every screen.
 */
public class AppPreference {

	private static final String PREFERENCES_NAME = "app_preference";

	private static AppPreference instance;

	private final SharedPreferences preferences;

	private AppPreference(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the application context is kept.
	 */
	public static synchronized AppPreference getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreference(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * False when the key was never set.
	 */
	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * 0 when the key was never set.
	 */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	/**
	 * Null when the key was never set.
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Returns true when the value was written.
	 */
	public boolean putString(String key, String value) {
		return preferences.edit().putString(key, value).commit();
	}

	/**
	 * Returns true when the removal was written.
	 */
	public boolean removeString(String key) {
		return preferences.edit().remove(key).commit();
	}
}
