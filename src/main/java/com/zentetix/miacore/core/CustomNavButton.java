package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A navigation bar button drawn as an icon glyph (back "f053", menu "f036"), coloured with
 * app_navbar_icons_color and darker while pressed.
 */
public class CustomNavButton extends AwesomeTextView {

	public CustomNavButton(Context context) {
		super(context);
		init();
	}

	public CustomNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setClickable(true);
		setIconSize(22);
		if (!isInEditMode()) {
			setIconColorByKey("app_navbar_icons_color", true);
		}
	}
}
