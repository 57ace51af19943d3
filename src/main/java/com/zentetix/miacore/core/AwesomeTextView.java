package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that draws one glyph of the FontAwesome icon font. Icons are given as their hex
 * code ("f036", "uf017", "\uf017", "&#xf017;") or taken from a setting holding such a code.
 */
public class AwesomeTextView extends TextView {

	public static final String ICON_FONT = "FontAwesome";

	public AwesomeTextView(Context context) {
		super(context);
		init();
	}

	public AwesomeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			setTypeface(FontManager.getInstance(getContext()).getFont(ICON_FONT));
		}
	}

	/** Shows the glyph of the given code; a value that is no code is shown as it is. */
	public void setIcon(String icon) {
		setText(toGlyph(icon));
	}

	/** Shows the glyph whose code the setting key holds. */
	public void setIconByKey(String key) {
		setIcon(IPConstants.getKeySafely(key));
	}

	public void setIconColor(int color) {
		setTextColor(color);
	}

	public void setIconColor(String color) {
		setTextColor(ColorParser.parseColor(color, getCurrentTextColor()));
	}

	public void setIconColorByKey(String key) {
		setIconColorByKey(key, false);
	}

	/**
	 * Colours the icon with the colour the setting key holds; with withPressedState the icon
	 * darkens while pressed. A missing or unparsable setting leaves the colour unchanged.
	 */
	public void setIconColorByKey(String key, boolean withPressedState) {
		String value = IPConstants.getKeySafely(key);
		if (value == null || value.length() == 0) {
			return;
		}
		int color = ColorParser.parseColor(value, getCurrentTextColor());
		if (withPressedState) {
			setStateColors(color);
		} else {
			setTextColor(color);
		}
	}

	public void setIconColorWithBgState(int color, boolean withPressedState) {
		if (withPressedState) {
			setStateColors(color);
		} else {
			setTextColor(color);
		}
	}

	/** The icon in color, darker while pressed or selected. */
	public void setStateColors(int color) {
		int pressed = ColorParser.getPressedColor(color);
		setTextColor(new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
				new int[] { pressed, pressed, color }));
	}

	/** Icon size in sp. */
	public void setIconSize(int size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * "f036", "uf036", "\\uf036", "0xf036" and "&#xf036;" all give the character U+F036. A value
	 * that is not such a code is returned unchanged; null gives "".
	 */
	public static String toGlyph(String icon) {
		if (icon == null) {
			return "";
		}
		String code = icon.trim();
		if (code.startsWith("&#x") || code.startsWith("&#X")) {
			code = code.substring(3);
			if (code.endsWith(";")) {
				code = code.substring(0, code.length() - 1);
			}
		} else if (code.startsWith("\\u") || code.startsWith("\\U") || code.startsWith("0x") || code.startsWith("0X")) {
			code = code.substring(2);
		} else if (code.startsWith("u") || code.startsWith("U")) {
			code = code.substring(1);
		}
		if (code.length() < 4 || code.length() > 5) {
			return icon;
		}
		try {
			return new String(Character.toChars(Integer.parseInt(code, 16)));
		} catch (IllegalArgumentException e) {
			return icon;
		}
	}
}
