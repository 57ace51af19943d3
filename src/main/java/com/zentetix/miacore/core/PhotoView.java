package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view that zooms and pans by touch (pinch, double tap, fling). The gestures come from the
 * PhotoView library; this class adds zoomTo, which the image gallery uses to reset a page.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Zooms to scale around a focal point given as fractions of the view's size: (.5, .5) is the
	 * centre. The scale is kept inside the view's minimum and maximum.
	 */
	public void zoomTo(float scale, float focalX, float focalY) {
		float bounded = Math.max(getMinimumScale(), Math.min(getMaximumScale(), scale));
		if (getDrawable() == null) {
			return;
		}
		setScale(bounded, focalX * getWidth(), focalY * getHeight(), false);
	}
}
