package com.zentetix.miacore.objectstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A key/value store of objects shared by the whole app. Values are kept as JSON in the app's
 * preferences, so they outlive the activity that stored them and restarts of the app. Objects
 * read back as the class asked for; maps and lists nested in an Object come back as Gson maps.
 */
public class ObjectStore {
	private static final String PREFERENCES_NAME = "mia_object_store";

	private final SharedPreferences preferences;
	private final Gson gson = new Gson();

	public ObjectStore(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the value under the key, replacing any previous one; a null value removes the key.
	 * org.json objects and arrays are kept as their JSON text.
	 */
	public void store(String key, Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			remove(key);
			return;
		}
		String json = value instanceof JSONObject || value instanceof JSONArray ? value.toString() : gson.toJson(value);
		preferences.edit().putString(key, json).apply();
	}

	public void storeMap(String key, Map<String, ?> map) {
		store(key, map);
	}

	/**
	 * The value stored under the key as an instance of the given class, or null when the key is
	 * missing or its value does not read as that class. Asked as a String, a stored object or
	 * array gives its JSON text.
	 */
	public <T> T get(String key, Class<T> type) {
		return read(key, type);
	}

	public <K, V> HashMap<K, V> getMap(String key, Class<K> keyType, Class<V> valueType) {
		return read(key, TypeToken.getParameterized(HashMap.class, keyType, valueType).getType());
	}

	public boolean contains(String key) {
		return key != null && preferences.contains(key);
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}

	@SuppressWarnings("unchecked")
	private <T> T read(String key, Type type) {
		String json = key != null ? preferences.getString(key, null) : null;
		if (json == null)
			return null;
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException ex) {
			if (type == String.class)
				return (T) json;
			Logger.onChannel(Channel.DEBUG, "# ObjectStore: " + key + " is not a " + type + ": " + ex);
			return null;
		}
	}
}
