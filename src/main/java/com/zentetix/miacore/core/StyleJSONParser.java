package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StyleJSONParser implements IAppViewJSON {

	/**
	 * Returns null when the key is empty or unset or its value is empty. A parse error returns the
	 * entries read so far. Nested values become their JSON text through optString.
	 */
	public static HashMap<String, String> getStyleMap(String key) {
		HashMap<String, String> styleMap = new HashMap<String, String>();

		if (Utils.isNotEmpty(key) && IPConstants.app_settings.containsKey(key)) {
			String jsonStr = IPConstants.getKeySafely(key);
			if (Utils.isNotEmpty(jsonStr)) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext();) {
						String k = iterator.next();
						styleMap.put(k, jsonObj.optString(k));
					}
				} catch (JSONException e) {
					e.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
				return styleMap;
			}
		}
		return null;
	}

	/**
	 * Unlike getStyleMap, any parse error returns null rather than a partial map.
	 */
	public static HashMap<String, String> getStyleMapFromString(String jsonString) {

		if (Utils.isNotEmpty(jsonString)) {
			HashMap<String, String> styleMap = new HashMap<String, String>();
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext();) {
					String k = iterator.next();
					styleMap.put(k, jsonObj.optString(k));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return styleMap;
		}
		return null;
	}

	/**
	 * Retrieves the key/value pairs from the JSON settings stored under the given keys. Values found under
	 * <b>selectedJson</b> are added on top of those found under <b>json</b>.
	 * <p>
	 * Return a map of key/value pairs
	 * </p>
	 * 
	 * @param json
	 * @param selectedJson
	 * @return HashMap
	 */
	public static HashMap<String, Object> getButtonStyleMap(String json, String selectedJson) {

		// Both arguments are settings keys, not JSON text. Entries under selectedJson overwrite
		// same-named entries under json. selectedJson is ignored when json is empty.
		HashMap<String, Object> styleMap = new HashMap<String, Object>();

		if (Utils.isNotEmpty(json)) {
			styleMap.putAll(parseJSONByKey(json));

			if (Utils.isNotEmpty(selectedJson)) {
				styleMap.putAll(parseJSONByKey(selectedJson));
			}

		}

		return styleMap;
	}

	/**
	 * Returns a drawable from the given json string.
	 * <p>
	 * Fetches the first value of bgcolor and selected_bgcolor from the json string and returns a {@link StateListDrawable}
	 * </p>
	 * 
	 * @param jsonString
	 * @return {@link Drawable}
	 */
	public static Drawable getButtonStyle(String jsonString) {

		Drawable drawable = null;
		StyleModel styleModel = getButtonStyleMap(jsonString);
		if (styleModel == null) {
			styleModel = new StyleModel();
		}
		String color = styleModel.getFirstBgcolor();
		String selectedColor = styleModel.getSelected_first_bgcolor();

		int bgcolor = ColorParser.parseColor(color, android.graphics.Color.WHITE);
		int selectedBgcolor = ColorParser.parseColor(selectedColor, android.graphics.Color.BLACK);

		ColorDrawable selectedColorDrawable = new ColorDrawable(selectedBgcolor);
		ColorDrawable colorDrawable = new ColorDrawable(bgcolor);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first matching state, so the pressed entry has to come before
		// the unpressed one.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedColorDrawable);
		stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, colorDrawable);
		drawable = stateListDrawable;
		return drawable;
	}

	/**
	 * Parses the styles from the Json and puts in the Style Model. Attributes other then {@link StyleModel} will be ignored.
	 * 
	 * @param jsonString
	 * @return {@link StyleModel}
	 */
	public static StyleModel getButtonStyleMap(String jsonString) {
		StyleModel sModel = new StyleModel();
		Gson gson = new Gson();
		// On a syntax error, the empty StyleModel created above is returned. Gson returns null for
		// null or empty input, which getButtonStyle replaces with an empty StyleModel.
		try {
			sModel = gson.fromJson(jsonString, StyleModel.class);
		} catch (JsonSyntaxException jsEx) {
			jsEx.printStackTrace();
		}
		return sModel;
	}

	/**
	 * Converts the JSON setting stored under the given key into a {@link LayerDrawable}. If the JSON has the key
	 * <b>bg_alpha</b>, it is applied to the background color.<br>
	 * The available attributes in JSON String are as follows :<br>
	 * <b>"bg_alpha"</b> | <b>"bg_color"</b> | <b>"border_width"</b> | <b>"border_color"</b> | <b>"corner_radius"</b><br>
	 * If the <i>bg_alpha</i> attribute is not available, it defaults to <code>1.0</code>.<br>
	 * If parsing fails, it is retried once with trailing commas removed; a second failure returns null.
	 * 
	 * @param jsonString
	 * @return {@link LayerDrawable}
	 */
	public static LayerDrawable parseJSONShape(Context mContext, String key, Boolean... increase) {

		String jsonString = IPConstants.getKeySafely(key);

		// The cleanup runs only on the retry pass. It removes commas placed directly before a
		// closing brace, so {"a":"1",} becomes {"a":"1"}, but ", }" is not touched.
		if (increase != null && increase.length == 1 && increase[0] == Boolean.TRUE) {
			if (jsonString.contains(",}")) {
				jsonString = jsonString.trim().replace(",}", "}");
			}
		}
		HashMap<String, Object> map = null;
		float bgAlpha = 1.0f;
		float borderWidth = -1;
		float cornerRadius = -1;
		int bgColor = Color.WHITE;
		int borderColor = Color.WHITE;
		try {
			Gson gson = new Gson();
			HashMap<String, Object> originalmap = (HashMap<String, Object>) gson.fromJson(jsonString, HashMap.class);
			map = originalmap;

			if (map != null) {

				if (map.get("bg_alpha") != null)
					bgAlpha = Float.parseFloat(map.get("bg_alpha").toString());
				if (map.get("bg_color") != null)
					bgColor = ColorParser.parseColor(map.get("bg_color").toString(), bgAlpha);
				if (map.get("border_color") != null)
					borderColor = ColorParser.parseColor(map.get("border_color").toString(), 0);

				if (map.get("border_width") != null)
					borderWidth = Float.parseFloat(map.get("border_width").toString());
				if (map.get("corner_radius") != null)
					cornerRadius = Float.parseFloat(map.get("corner_radius").toString());
			}
			int stroke_width = -1;

			return Utils.getCustomDrawable(mContext, bgColor, stroke_width, borderColor, borderWidth, cornerRadius, 0);
		} catch (Exception ex) {
			// Any exception gets exactly one retry with trailing-comma cleanup. A failure on the
			// retry falls through to null.
			if (increase == null || increase.length < 1 || increase[0] == Boolean.FALSE) {
				// Means it is encountering for the first time.
				return parseJSONShape(mContext, key, true);
			}
		}
		return null;
	}

	/**
	 * This set retrieves from the key/values pairs from JSON String
	 * <p>
	 * Return a map of key/value pairs and flattens the nested objects into one level objects/properties. For example,
	 * <p>
	 * <b>{"font" : {"name":"Roboto","size":"12.0"}}</b>
	 * </p>
	 * comes as <b>[font_name, Roboto] , [font_size, 12.0]</b>
	 * </p>
	 * 
	 * @return HashMap
	 */
	protected static HashMap<String, Object> parseJSONByKey(String key, Boolean... increase) {

		// key names a setting. An unset key gives an empty map. A failure on the retry returns
		// whatever entries were added before the exception.
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (IPConstants.app_settings.containsKey(key)) {
			String jsonStr = IPConstants.getKeySafely(key);

			if (increase != null && increase.length == 1 && increase[0] == Boolean.TRUE) {
				if (jsonStr.contains(",}")) {
					jsonStr = jsonStr.trim().replace(",}", "}");
				}
			}

			if (Utils.isNotEmpty(jsonStr)) {
				try {
					// The whole JSON string is written to the log at info level.
					Log.i(StyleJSONParser.class.getSimpleName(), "JSON String Returned : " + jsonStr);

					// Parse the JSON string and get the value as per the key provided from the activities
					JSONObject jObj = new JSONObject(jsonStr);

					for (Iterator<String> iterator = jObj.keys(); iterator.hasNext();) {

						String k = iterator.next();

						// Keys are matched case-insensitively but stored with their original
						// spelling. Other top-level keys are dropped.
						if (k.equalsIgnoreCase("bgcolor")) {

							// Parse as Array
							JSONArray jsonArray = jObj.getJSONArray(k);
							List<String> colorList = new ArrayList<String>();

							for (int i = 0; i < jsonArray.length(); i++) {
								colorList.add(jsonArray.optString(i));
							}
							map.put(k, colorList);

						} else if (k.equalsIgnoreCase("selected_bgcolor")) {

							// Parse as Array
							JSONArray jsonArray = jObj.getJSONArray(k);
							List<String> colorList = new ArrayList<String>();

							for (int i = 0; i < jsonArray.length(); i++) {
								colorList.add(jsonArray.optString(i));
							}
							map.put(k, colorList);

						} else if (k.equalsIgnoreCase("font")) {
							// Parse as an Object
							JSONObject fontObj = jObj.getJSONObject(k);
							for (Iterator<String> iterator2 = fontObj.keys(); iterator2.hasNext();) {
								String objKey = iterator2.next();
								String value = fontObj.optString(objKey);
								// Example: {"border":{"width":"2"}} is stored as border_width =
								// "2".
								objKey = k + "_" + objKey;
								map.put(objKey, value);
							}
						} else if (k.equalsIgnoreCase("border")) {
							// Parse as an Object
							JSONObject fontObj = jObj.getJSONObject(k);
							for (Iterator<String> iterator2 = fontObj.keys(); iterator2.hasNext();) {
								String objKey = iterator2.next();
								String value = fontObj.optString(objKey);
								objKey = k + "_" + objKey;
								map.put(objKey, value);
							}

						} else if (k.equalsIgnoreCase("icon")) {
							// Parse as an Object
							JSONObject fontObj = jObj.getJSONObject(k);

							for (Iterator<String> iterator3 = fontObj.keys(); iterator3.hasNext();) {

								String objKey = iterator3.next();
								String value = "";
								// Icon entries become icon_char, icon_font_<name>, icon_bgcolor
								// and icon_border_<name>. Any other icon key is dropped.
								if (objKey.equalsIgnoreCase("char")) {
									value = fontObj.optString(objKey);
									objKey = k + "_" + objKey;
									map.put(objKey, value);
								} else if (objKey.equalsIgnoreCase("font")) {
									JSONObject obj = fontObj.getJSONObject(objKey);
									for (Iterator<String> iterator2 = obj.keys(); iterator2.hasNext();) {
										String objKey2 = iterator2.next();
										String value2 = obj.optString(objKey2);
										objKey2 = k + "_" + objKey + "_" + objKey2;
										map.put(objKey2, value2);
									}
								} else if (objKey.equalsIgnoreCase("bgcolor")) {
									JSONArray jsonArray = fontObj.getJSONArray(objKey);
									List<String> colorList = new ArrayList<String>();

									for (int i = 0; i < jsonArray.length(); i++) {
										colorList.add(jsonArray.optString(i));
									}
									map.put(k + "_" + objKey, colorList);

								} else if (objKey.equalsIgnoreCase("border")) {
									JSONObject obj = fontObj.getJSONObject(objKey);
									for (Iterator<String> iterator2 = obj.keys(); iterator2.hasNext();) {
										String objKey2 = iterator2.next();
										String value2 = obj.optString(objKey2);
										objKey2 = k + "_" + objKey + "_" + objKey2;
										map.put(objKey2, value2);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					if (increase == null || increase.length < 1 || increase[0] == Boolean.FALSE) {
						// Means it is encountering for the first time.
						map = parseJSONByKey(key, true);
					}
				}

			}
		}

		return map;
	}

}
