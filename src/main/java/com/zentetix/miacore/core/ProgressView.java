/*
 * Turns its image a full turn each second, at constant speed and without end, around the view's
 * centre. The rotation starts each time the view is attached to a window and is cleared on detach.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/** A loading spinner made of an image turning about its centre while the view is shown. */
public class ProgressView extends ImageView {

	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Pivots at half the view's width and height, e.g. (24, 24) in a 48 px view.
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		startAnimation(rotation);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the endless animation before the view leaves the window.
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
