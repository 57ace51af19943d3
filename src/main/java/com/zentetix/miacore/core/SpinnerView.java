/*
 * Shows a font glyph as a spinner. Each constructor sets the glyph and a size of 24. Attaching
 * starts an endless one-second, constant-speed turn, and detaching clears that turn before the
 * superclass detaches.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/** A loading indicator: the spinner glyph of the icon font, turning while shown. */
public class SpinnerView extends AwesomeTextView {

	private static final String SPINNER_ICON = "f110";

	public SpinnerView(Context context) {
		super(context);
		init();
	}

	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setIcon(SPINNER_ICON);
		setIconSize(24);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Pivots of 0.5 relative to the view itself put the centre of rotation in the middle, so
		// the glyph turns in place.
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		startAnimation(rotation);
	}

	@Override
	protected void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
