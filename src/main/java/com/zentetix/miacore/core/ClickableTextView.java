/*
 * A single-line TextView whose text color changes when it is pressed or focused. init reads one
 * pressed-state color from the app settings. setStateColors then combines the given default color
 * with pressed and focused colors, chosen by the "use_automatic_blend_color" setting and two
 * linked_textview color keys.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentetix.miacore.utils.Utils;

/**
 * Simple extension for textview allows click effect. Especially useful for
 * clickable text view's.
 * 
 */
public class ClickableTextView extends TextView implements IWidget {

	private int onPressColor;
	protected final Context mContext;

	public ClickableTextView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	@Override	
	public void init() {
		onPressColor = ColorParser.parseColor(IPConstants
				.getKeySafely("linked_textview_text_pressed_state_color"));
		setValues();
	}

	/**
	 * Sets the current text color again as a plain color, so any earlier state list is replaced by
	 * a single color.
	 */
	private void setValues() {
		final int iFontColor = getCurrentTextColor();
		setTextColor(iFontColor);
		setSingleLine(true);
	}

	/**
	 * Both helpers ignore their argument and return the pressed color read in init.
	 */
	private int getDarkencolor(int color) {
		return onPressColor;
	}

	private int getDarkercolor(int color) {
		return onPressColor;
	}
	
	public void setStateColorsByKey(final String key) {
		if(Utils.isNotEmpty(key)) {
			// Applies the colors only when the key is non-empty and present in the settings.
			if(IPConstants.app_settings.containsKey(key)) {
				setStateColors(ColorParser.parseColor(IPConstants.getKeySafely(key)));
			}
		}
	}

	public void setStateColors(final int iFontColor) {
		try {
			boolean linKedTextViewPressColor = false;
			boolean linKedTextViewFocusColor = false;
			int dark = onPressColor;
			int darker = Color.GREEN;
			// There are three cases. If the key is absent, pressed uses the init color and focused
			// is green. If it is "YES", both use the init color. Any other value, including an
			// empty one, reads the pressed and focused keys, and each one overrides only when it
			// is present and non-empty.
			if (IPConstants.app_settings
					.containsKey("use_automatic_blend_color")) {
				final String defValue = IPConstants.getKeySafely("use_automatic_blend_color");
				if (Utils.isNotEmpty(defValue)) {
					if (defValue.equalsIgnoreCase("YES")) {
						dark = getDarkencolor(iFontColor);
						darker = getDarkercolor(iFontColor);
						linKedTextViewPressColor = false;
						linKedTextViewFocusColor = false;
					} else { // not using automatic blend color.
						linKedTextViewPressColor = true;
						linKedTextViewFocusColor = true;
					}
				} else { // empty value defined for the key.
					linKedTextViewPressColor = true;
					linKedTextViewFocusColor = true;
				}
			} else { // use_automatic_blend_color is not defined in the settings
				linKedTextViewPressColor = false;
				linKedTextViewFocusColor = false;
			}
			if (linKedTextViewPressColor) {
				if (IPConstants.app_settings
						.containsKey("linked_textview_text_pressed_state_color")) {

					final String itemValue = IPConstants.getKeySafely("linked_textview_text_pressed_state_color");
					if (Utils.isNotEmpty(itemValue)) {
						dark = ColorParser.parseColor(itemValue);
					}
				}
			}
			if (linKedTextViewFocusColor) {
				if (IPConstants.app_settings
						.containsKey("linked_textview_text_focused_state_color")) {
					final String itemValue = IPConstants.getKeySafely("linked_textview_text_focused_state_color");
					if (Utils.isNotEmpty(itemValue)) {
						darker = ColorParser.parseColor(itemValue);
					}
				}
			}

			// Pressed comes before focused, and the empty default set comes last. The first
			// matching state wins, so a view that is both pressed and focused shows the pressed
			// color.
			final ColorStateList csl = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_focused }, new int[] {} },
					new int[] { dark, darker, iFontColor });
			setTextColor(csl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
