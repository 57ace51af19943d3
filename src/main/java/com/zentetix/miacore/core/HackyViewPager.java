package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens of this package (event pager, photo galleries, tutorial, detail galleries) use the
 * photo-safe pager of the widgets package under this name.
 */
public class HackyViewPager extends com.zentetix.miacore.widgets.HackyViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
