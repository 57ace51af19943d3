package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Styles the bar that detail screens show when they are offline and display stored data: "last
 * synced" and the time of the stored copy, light text on a dark translucent band.
 */
public class CustomSyncLayoutView {

	private static final int BAR_COLOR = 0xCC333333;

	public static LinearLayout setSyncBarLayoutBG(LinearLayout bar, Activity activity) {
		if (bar != null) {
			bar.setBackgroundColor(BAR_COLOR);
			int padding = Math.round(4 * activity.getResources().getDisplayMetrics().density);
			bar.setPadding(padding, padding, padding, padding);
		}
		return bar;
	}

	public static TextView setCustomSyncBarText(TextView text, Activity activity) {
		if (text != null) {
			text.setTextColor(Color.WHITE);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		}
		return text;
	}

	public static TextView setCustomSyncBarTime(TextView time, Activity activity) {
		if (time != null) {
			time.setTextColor(Color.LTGRAY);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		return time;
	}
}
