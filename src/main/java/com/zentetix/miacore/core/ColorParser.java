package com.zentetix.miacore.core;

import android.graphics.Color;

/**
 * Parses the colour strings the settings and style JSON carry: hex with or without a leading
 * '#', as RGB, RRGGBB (opaque) or AARRGGBB ("80FF0000" is red at half alpha).
 */
public final class ColorParser {

	private ColorParser() {
	}

	/**
	 * @throws IllegalArgumentException for null, empty or non-hex values
	 */
	public static int parseColor(String color) {
		if (color == null) {
			throw new IllegalArgumentException("null color");
		}
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		} else if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		if (hex.length() == 3) {
			hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
					.append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		if (hex.length() != 6 && hex.length() != 8) {
			throw new IllegalArgumentException("Unknown color: " + color);
		}
		long value;
		try {
			value = Long.parseLong(hex, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Unknown color: " + color);
		}
		if (hex.length() == 6) {
			value |= 0xFF000000L;
		}
		return (int) value;
	}

	/** The parsed colour, or defaultColor when the value cannot be parsed. */
	public static int parseColor(String color, int defaultColor) {
		try {
			return parseColor(color);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	/**
	 * The parsed colour with its alpha replaced by alpha (0..1, clamped). An unparsable colour
	 * gives transparent.
	 */
	public static int parseColor(String color, float alpha) {
		int parsed;
		try {
			parsed = parseColor(color);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
		return Color.argb(a, Color.red(parsed), Color.green(parsed), Color.blue(parsed));
	}

	/** The colour a pressed control shows: the same hue, 20% darker, alpha kept. */
	public static int getPressedColor(int color) {
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
				(int) (Color.blue(color) * 0.8f));
	}
}
