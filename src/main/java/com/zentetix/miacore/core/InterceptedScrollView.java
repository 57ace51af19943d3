package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that leaves the touches to its children while they scroll themselves (maps,
 * pagers): it intercepts only vertical drags.
 */
public class InterceptedScrollView extends ScrollView {

	private float downX, downY;

	public InterceptedScrollView(Context context) {
		super(context);
	}

	public InterceptedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
