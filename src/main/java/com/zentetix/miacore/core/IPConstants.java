package com.zentetix.miacore.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the running app, as the settings loader leaves them: the key/value settings,
 * the keys the server reported as deleted, and the beacon descriptions.
 */
public class IPConstants {

	/**
	 * Null until the settings have been loaded once (SettingsTaskLoader fills it from
	 * SettingsManager).
	 */
	public static Map<String, String> app_settings = null;

	/**
	 * Keys the last settings answer listed as deleted, with their type.
	 */
	public static Map<String, String> app_settings_deleted = new HashMap<String, String>();

	/**
	 * Null when the app has no beacons.
	 */
	public static HashMap<String, Object>[] ibeacons_settings = null;

	/**
	 * Returns the value of the setting, or "" when the settings are not loaded or the key is
	 * missing, so callers can compare the result without a null check.
	 */
	public static String getKeySafely(String key) {
		if (app_settings == null || key == null) {
			return "";
		}
		String value = app_settings.get(key);
		return value != null ? value : "";
	}

	/**
	 * True when the setting exists with a non-empty value.
	 */
	public static boolean hasKeySafely(String key) {
		return getKeySafely(key).length() > 0;
	}
}
