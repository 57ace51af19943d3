/*
 * Draws one circle for each page of the attached ViewPager's adapter and fills the circle of the
 * current page. setViewPager registers this view as the pager's page listener. onPageSelected then
 * stores the new index and redraws. onMeasure and onDraw both ask pageCount, which reads the
 * adapter's count each time, and both lay the circles out with the same radius-based spacing.
 * Nothing is drawn until a pager with an adapter is attached.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of circles, one per page of a ViewPager; the current page's circle is filled. */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * pagePaint fills the other pages' circles (transparent by default), fillPaint fills the
	 * current page's circle, and strokePaint outlines every circle.
	 */
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default radius is 3 dp in pixels, so a density of 2 gives 6 px.
		radius = 3 * getResources().getDisplayMetrics().density;
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.LTGRAY);
		strokePaint.setStrokeWidth(1);
	}

	/**
	 * Only setRadius requests a layout, because the measured size depends on the radius; the paint
	 * setters only redraw.
	 */
	public void setRadius(float radius) { this.radius = radius; requestLayout(); invalidate(); }
	public void setPageColor(int color) { pagePaint.setColor(color); invalidate(); }
	public void setFillColor(int color) { fillPaint.setColor(color); invalidate(); }
	public void setStrokeColor(int color) { strokePaint.setColor(color); invalidate(); }
	public void setStrokeWidth(float width) { strokePaint.setStrokeWidth(width); invalidate(); }

	public void setViewPager(ViewPager pager) {
		// The old pager is detached first so that it no longer moves currentPage.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
			// Syncing to the pager's current item lets the first draw fill the right circle
			// without waiting for a page change.
			currentPage = viewPager.getCurrentItem();
		}
		requestLayout();
		invalidate();
	}

	/**
	 * With no pager or no adapter the count is 0, so onMeasure reserves only padding and onDraw
	 * draws nothing.
	 */
	private int pageCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = pageCount();
		// Each circle takes one diameter and the gaps take one radius each, plus 1 px. For
		// example, 3 pages with radius 6 and no padding give 36 + 12 + 1 = 49 px, and the height
		// is 12 + 1 + 1 = 14 px.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) {
			return;
		}
		// Centres sit 3 radii apart. For example, with a width of 100, 3 pages, radius 6 and no
		// padding, total is 48 and startX is 26 + 6 = 32, so the centres are at 32, 50 and 68.
		float spacing = 3 * radius;
		float total = count * 2 * radius + (count - 1) * radius;
		float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = startX + i * spacing;
			canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : pagePaint);
			// The outline is skipped at width 0, which Paint would otherwise draw as a hairline.
			if (strokePaint.getStrokeWidth() > 0) {
				canvas.drawCircle(cx, cy, radius, strokePaint);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
