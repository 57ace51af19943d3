package com.zentetix.miacore.core;

import java.util.List;

/**
 * A button style setting as Gson reads it: {"bgcolor":["#fff", ...], "selected_bgcolor":[...],
 * "font":{"name", "size", "color"}, "border":{"width", "color", "radius"}}. Other keys are
 * ignored.
 */
public class StyleModel {

	private List<String> bgcolor;
	private List<String> selected_bgcolor;
	private Font font;
	private Border border;

	/** The first colour of bgcolor, or null when there is none. */
	public String getFirstBgcolor() {
		return first(bgcolor);
	}

	/** The first colour of selected_bgcolor, or null when there is none. */
	public String getSelected_first_bgcolor() {
		return first(selected_bgcolor);
	}

	public Font getFont() {
		return font;
	}

	public Border getBorder() {
		return border;
	}

	private static String first(List<String> colors) {
		return colors == null || colors.isEmpty() ? null : colors.get(0);
	}

	public static class Font {
		private String name;
		private String size;
		private String color;

		public String getColor() {
			return color;
		}
	}

	public static class Border {
		private String width;
		private String color;
		private String radius;

		public String getRadius() {
			return radius;
		}
	}
}
