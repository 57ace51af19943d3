package com.zentetix.miacore.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches of a list and tells its click handlers whether the last gesture was a
 * sideways swipe (a horizontal move of at least MIN_DISTANCE px, more sideways than vertical).
 * It never consumes the touches, so clicks still happen.
 */
public class SwipeDetector implements View.OnTouchListener {

	public static final int MIN_DISTANCE = 100;

	private float downX, downY;
	private boolean swiped;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiped = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = Math.abs(event.getX() - downX);
			float dy = Math.abs(event.getY() - downY);
			if (dx >= MIN_DISTANCE && dx > dy) {
				swiped = true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/** True when the gesture since the last ACTION_DOWN was a swipe. */
	public boolean swipeDetected() {
		return swiped;
	}
}
