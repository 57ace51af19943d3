/*
 * Builds the alert in code as one horizontal row: icon, then message, then a hidden button. The
 * many setters style those three child views. The setText, setTextColor and setTextSize aliases
 * all act on the message only.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * An inline alert: a warning icon, a message and, when setButton is called, an action button
 * (id btn) in the colours of a CustomButton kind.
 */
public class AlertView extends LinearLayout {

	/**
	 * AwesomeTextView.toGlyph turns this hex code into the character U+F071 of the icon font.
	 */
	private static final String ALERT_ICON = "f071";

	private AwesomeTextView icon;
	private TextView message;
	private CustomButton button;

	public AlertView(Context context) {
		super(context);
		init();
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Converts 8 dp to pixels; for example, density 2 gives 16 px. The same value is used as
		// the row padding and as the gap to the right of the icon.
		int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		icon = new AwesomeTextView(getContext());
		icon.setIcon(ALERT_ICON);
		icon.setIconSize(18);
		icon.setTextColor(Color.DKGRAY);
		LayoutParams iconParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconParams.rightMargin = padding;
		addView(icon, iconParams);

		message = new TextView(getContext());
		message.setTextColor(Color.DKGRAY);
		// Zero width with weight 1 gives the message all the space the icon and button leave, so
		// long text wraps instead of pushing the button off screen.
		addView(message, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		button = new CustomButton(getContext());
		// The fixed id lets a host find the button with findViewById and attach its click
		// handling.
		button.setId(R.id.btn);
		// The button stays hidden, taking no space, until setButton makes it visible.
		button.setVisibility(GONE);
		addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setAlertMessage(String text) {
		message.setText(text);
	}

	public void setText(String text) {
		setAlertMessage(text);
	}

	public void setMessageColor(int color) {
		message.setTextColor(color);
	}

	public void setTextColor(int color) {
		setMessageColor(color);
	}

	/** Message size in sp. */
	public void setMessageSize(float size) {
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextSize(float size) {
		setMessageSize(size);
	}

	public void setIconColor(int color) {
		icon.setIconColor(color);
	}

	public void setIconSize(int size) {
		icon.setIconSize(size);
	}

	public void hideIcon() {
		icon.setVisibility(GONE);
	}

	/** Shows the action button labelled textRes, coloured as the CustomButton kind. */
	public void setButton(String kind, int textRes) {
		button.setText(textRes);
		button.setBackgroundStateColors(kind, true, false);
		button.setVisibility(VISIBLE);
	}
}
