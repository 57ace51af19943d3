package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/** The Facebook connect / disconnect button of the account page, in Facebook blue. */
public class FbAccessButton extends Button {

	private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

	public FbAccessButton(Context context) {
		super(context);
		init();
	}

	public FbAccessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setTextColor(Color.WHITE);
		setBackgroundColor(FACEBOOK_BLUE);
	}
}
