package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * The page a screen shows instead of its content when it has nothing to show: an icon and a
 * message for the failure kind set with setSymbolicImage, and a retry button (tvButtonRetry)
 * whose click the screen handles.
 */
public class ErrorView extends LinearLayout {

	private AwesomeTextView icon;
	private TextView message;
	private Button retry;
	private String symbolicImage = "nodata";

	public ErrorView(Context context) {
		super(context);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int margin = Math.round(16 * getResources().getDisplayMetrics().density);

		icon = new AwesomeTextView(getContext());
		icon.setGravity(Gravity.CENTER);
		icon.setIconSize(48);
		icon.setTextColor(Color.GRAY);
		addView(icon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		message = new TextView(getContext());
		message.setId(R.id.tvOfflineMsg);
		message.setGravity(Gravity.CENTER);
		message.setTextColor(Color.DKGRAY);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		LayoutParams messageParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageParams.setMargins(margin, margin, margin, margin);
		addView(message, messageParams);

		retry = new Button(getContext());
		retry.setId(R.id.tvButtonRetry);
		retry.setText(R.string.offline_refresh);
		addView(retry, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setSymbolicImage(symbolicImage);
	}

	/**
	 * Shows the icon and message of a failure kind: "nodata", "nonet", "nofavorite",
	 * "notloggedin", "notloggedin_in4u", "nolocationdata", "noevents" or "disableduser". Retry is
	 * offered only where trying again can help (no data, no network). Unknown kinds keep the
	 * current page.
	 */
	public void setSymbolicImage(String kind) {
		if (kind == null) {
			return;
		}
		String glyph;
		int text;
		boolean canRetry = false;
		if (kind.equalsIgnoreCase("nonet")) {
			glyph = "f1eb";
			text = R.string.error_view_nonet;
			canRetry = true;
		} else if (kind.equalsIgnoreCase("nodata")) {
			glyph = "f05a";
			text = R.string.error_view_nodata;
			canRetry = true;
		} else if (kind.equalsIgnoreCase("nofavorite")) {
			glyph = "f006";
			text = R.string.error_view_nofavorite;
		} else if (kind.equalsIgnoreCase("notloggedin") || kind.equalsIgnoreCase("notloggedin_in4u")) {
			glyph = "f007";
			text = R.string.error_view_notloggedin;
		} else if (kind.equalsIgnoreCase("nolocationdata")) {
			glyph = "f041";
			text = R.string.error_view_nolocationdata;
		} else if (kind.equalsIgnoreCase("noevents")) {
			glyph = "f073";
			text = R.string.error_view_noevents;
		} else if (kind.equalsIgnoreCase("disableduser")) {
			glyph = "f05e";
			text = R.string.error_view_disableduser;
		} else {
			return;
		}
		symbolicImage = kind.toLowerCase();
		icon.setIcon(glyph);
		message.setText(text);
		retry.setVisibility(canRetry ? VISIBLE : GONE);
	}

	/** The failure kind shown. */
	public String getSymbolicImage() {
		return symbolicImage;
	}
}
