package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of MIAPagerComponent. Swiping between pages can be turned off (args.scroll_enabled),
 * in which case pages change only through setCurrentItem, e.g. from the tab strip.
 */
public class MIAPager extends ViewPager {

	private boolean pagingEnabled = true;

	public MIAPager(Context context) {
		super(context);
	}

	public MIAPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
