/*
 * Holds twelve string fields of a button style, filled from a loosely typed map. applyValues
 * clears every field and then runs overwrite, so applyValues with the default style followed by
 * overwrite with the button's own style gives the merged style. overwrite first copies the map
 * into a JSONObject, so nested values can be read alike whether they are JSON text, maps or
 * JSONObjects. A value that is missing, empty or fails to parse leaves its field as it was. The
 * getters return the merged result, with null for anything no style set.
 */
package com.zentetix.miacore.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * A side-menu button style merged from style settings: applyValues reads the default style,
 * overwrite then replaces only what the button's own style sets. A style map holds "bgcolor" and
 * "selected_bgcolor" (colour arrays), "border" {width, color, radius}, "font" {family or
 * font_name, size, color} and "icon" {char, font {...}, size, color}; each nested value may be
 * JSON text (as StyleJSONParser.getStyleMap gives it) or a map.
 */
public class CustomButtonStyle {

	/**
	 * Each colour field holds a whole array, so a style that sets bgcolor replaces the full array;
	 * entries are never merged one by one.
	 */
	private String[] backgroundColor;
	private String[] selectedBackgroundColor;
	private String borderWidth;
	private String borderColor;
	private String borderRadius;
	private String fontFamily;
	private String fontSize;
	private String fontColor;
	private String iconChar;
	private String iconFontFamily;
	private String iconFontSize;
	private String iconFontColor;

	/** Takes every value of the style; null leaves the style empty. */
	@SuppressWarnings("rawtypes")
	public void applyValues(Map style) {
		// Clearing first means no value from an earlier style survives a new applyValues.
		backgroundColor = selectedBackgroundColor = null;
		borderWidth = borderColor = borderRadius = null;
		fontFamily = fontSize = fontColor = null;
		iconChar = iconFontFamily = iconFontSize = iconFontColor = null;
		overwrite(style);
	}

	/** Replaces the values the style sets and keeps the others. */
	@SuppressWarnings("rawtypes")
	public void overwrite(Map style) {
		if (style == null) {
			return;
		}
		JSONObject json = toJSON(style);
		String[] colors = colors(json.opt("bgcolor"));
		// colors returns null for a missing, empty or unparseable value, which keeps the earlier
		// array.
		if (colors != null) backgroundColor = colors;
		colors = colors(json.opt("selected_bgcolor"));
		if (colors != null) selectedBackgroundColor = colors;

		JSONObject border = object(json.opt("border"));
		// Only keys with a non-empty value replace a field; for example, border {"width":"2"}
		// changes the width and keeps the colour and radius.
		if (border != null) {
			borderWidth = value(border, "width", borderWidth);
			borderColor = value(border, "color", borderColor);
			borderRadius = value(border, "radius", borderRadius);
		}
		JSONObject font = object(json.opt("font"));
		if (font != null) {
			// family is read after font_name, so when both are set, family wins.
			fontFamily = value(font, "font_name", fontFamily);
			fontFamily = value(font, "family", fontFamily);
			fontSize = value(font, "size", fontSize);
			fontColor = value(font, "color", fontColor);
		}
		JSONObject icon = object(json.opt("icon"));
		if (icon != null) {
			iconChar = value(icon, "char", iconChar);
			iconFontSize = value(icon, "size", iconFontSize);
			iconFontColor = value(icon, "color", iconFontColor);
			// Icon size and colour may sit on icon itself or inside icon.font; the nested font
			// values are read last and win.
			JSONObject iconFont = object(icon.opt("font"));
			if (iconFont != null) {
				iconFontFamily = value(iconFont, "font_name", iconFontFamily);
				iconFontFamily = value(iconFont, "family", iconFontFamily);
				iconFontSize = value(iconFont, "size", iconFontSize);
				iconFontColor = value(iconFont, "color", iconFontColor);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private static JSONObject toJSON(Map style) {
		JSONObject json = new JSONObject();
		for (Iterator it = style.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			try {
				// An entry that put rejects is skipped, and the other entries are still copied.
				json.put(String.valueOf(entry.getKey()), entry.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	@SuppressWarnings("rawtypes")
	private static JSONObject object(Object value) {
		try {
			if (value instanceof JSONObject) return (JSONObject) value;
			if (value instanceof Map) return toJSON((Map) value);
			// Only text starting with a brace is parsed; any other string or type gives null,
			// meaning "not set".
			if (value instanceof String && ((String) value).trim().startsWith("{")) return new JSONObject((String) value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String[] colors(Object value) {
		try {
			JSONArray array = null;
			if (value instanceof JSONArray) {
				array = (JSONArray) value;
			} else if (value instanceof String && ((String) value).trim().startsWith("[")) {
				array = new JSONArray((String) value);
			} else if (value instanceof String && ((String) value).length() > 0) {
				return new String[] { (String) value };
			}
			// An empty array counts as not set, so the earlier colours stay.
			if (array == null || array.length() == 0) return null;
			String[] colors = new String[array.length()];
			for (int i = 0; i < colors.length; i++) colors[i] = array.optString(i);
			return colors;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String value(JSONObject json, String key, String current) {
		// The null fallback makes a missing key return null; a present number such as 2 comes back
		// as the text "2".
		String value = json.optString(key, null);
		// An empty string counts as not set, as a missing key does.
		return value == null || value.length() == 0 ? current : value;
	}

	public String[] getBackgroundColor() { return backgroundColor; }
	public String[] getSelectedBackgroundColor() { return selectedBackgroundColor; }
	public String getBorderWidth() { return borderWidth; }
	public String getBorderColor() { return borderColor; }
	public String getBorderRadius() { return borderRadius; }
	public String getFontFamily() { return fontFamily; }
	public String getFontSize() { return fontSize; }
	public String getFontColor() { return fontColor; }
	public String getIconChar() { return iconChar; }
	public String getIconFontFamily() { return iconFontFamily; }
	public String getIconFontSize() { return iconFontSize; }
	public String getIconFontColor() { return iconFontColor; }
}
