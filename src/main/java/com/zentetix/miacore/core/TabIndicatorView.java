package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar under the selected tab of a DynamicTabView. It spans the selected tab's bounds when
 * they are known, else an equal share of its width.
 */
public class TabIndicatorView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int tabCount;
	private int selectedIndex = -1;
	private int[] tabLefts;
	private int[] tabRights;

	public TabIndicatorView(Context context) {
		super(context);
		paint.setColor(Color.DKGRAY);
	}

	public TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
	}

	public void setIndicatorColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTabCount(int count) {
		tabCount = count;
		tabLefts = null;
		tabRights = null;
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		invalidate();
	}

	/** The tab bounds (left and right, in this view's coordinates) the bar follows. */
	public void setTabBounds(int[] lefts, int[] rights) {
		tabLefts = lefts;
		tabRights = rights;
		invalidate();
	}

	/** Moves the bar under tab index; out of range indexes are ignored. */
	public void setTabByIndex(int index) {
		if (index < 0 || index >= tabCount) {
			return;
		}
		selectedIndex = index;
		invalidate();
	}

	/** The selected tab, or -1 when there is none. */
	public int getTabIndex() {
		return selectedIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (selectedIndex < 0 || tabCount == 0) {
			return;
		}
		float left, right;
		if (tabLefts != null && tabRights != null && selectedIndex < tabLefts.length && selectedIndex < tabRights.length) {
			left = tabLefts[selectedIndex];
			right = tabRights[selectedIndex];
		} else {
			float share = getWidth() / (float) tabCount;
			left = share * selectedIndex;
			right = left + share;
		}
		canvas.drawRect(left, 0, right, getHeight(), paint);
	}
}
