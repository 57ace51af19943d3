/*
 * An ImageView that adds no behaviour of its own; its three constructors pass the context,
 * attributes and default style straight to ImageView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The ImageView that shows the CacheableBitmapDrawables of BitmapLruCache. */
public class CacheableImageView extends ImageView {

	public CacheableImageView(Context context) {
		super(context);
	}

	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
