package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The spinner of the lists' header and "load more" footer, styled from the app settings: the
 * footer takes the table background (app_std_bg_table_color), its texts the app's text colour
 * (app_std_text_color).
 */
public final class CustomProgressBar {

	private static final float HEADER_SCALE = 1.0f;
	private static final float FOOTER_SCALE = 0.7f;

	private CustomProgressBar() {
	}

	/**
	 * An endless turn of the spinner image around its centre, one per second.
	 */
	public static Animation getAnimation() {
		RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		return rotation;
	}

	/**
	 * The size of the spinner image, relative to its drawable: full size in the header, smaller in
	 * the footer.
	 */
	public static Float getPBarScalingFactor(String position) {
		return "footer".equalsIgnoreCase(position) ? FOOTER_SCALE : HEADER_SCALE;
	}

	public static LinearLayout setPBarLayoutBG(LinearLayout layout, Context context) {
		if (layout != null) {
			layout.setBackgroundColor(IPConstants.hasKeySafely("app_std_bg_table_color")
					? ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"), Color.TRANSPARENT)
					: Color.TRANSPARENT);
		}
		return layout;
	}

	public static TextView setCustomPBarFooterText(TextView text, Context context) {
		styleText(text);
		return text;
	}

	/**
	 * Shows when the list was brought up to date (now).
	 */
	public static TextView setCustomPBarDateText(TextView text, Context context) {
		if (text != null) {
			styleText(text);
			text.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
		}
		return text;
	}

	private static void styleText(TextView text) {
		if (text != null && IPConstants.hasKeySafely("app_std_text_color")) {
			text.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"), text.getCurrentTextColor()));
		}
	}
}
