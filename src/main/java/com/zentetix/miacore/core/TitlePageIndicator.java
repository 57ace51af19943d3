/*
 * Draws a ViewPager's current page title in the centre, with the previous and next titles a sixth
 * of the width in from each side, above a footer line that has a triangle or underline under the
 * current title. setViewPager registers this view as the pager's page change listener and takes
 * the pager's current item. onPageSelected then keeps currentPage in step and redraws, and every
 * pager callback is also passed on to the optional listener. A tap on the left or right third
 * moves one page through setCurrentItem, which rejects positions outside the adapter's range.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the title of a ViewPager's current page in the middle and its neighbours' titles at the
 * sides, over a footer line with a triangle (or underline) under the current title. A tap on a
 * side moves to that neighbour.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

	public enum IndicatorStyle {
		None, Triangle, Underline
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int textColor = Color.GRAY;
	private int selectedColor = Color.BLACK;
	private IndicatorStyle indicatorStyle = IndicatorStyle.Triangle;
	private float indicatorHeight;
	private float footerLineHeight;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(15 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		footerPaint.setColor(Color.DKGRAY);
		footerPaint.setStyle(Paint.Style.FILL);
		indicatorHeight = 4 * density;
		footerLineHeight = 2 * density;
	}

	public void setTextColor(int color) { textColor = color; invalidate(); }
	public void setSelectedColor(int color) { selectedColor = color; invalidate(); }
	public void setFooterColor(int color) { footerPaint.setColor(color); invalidate(); }
	public void setFooterIndicatorStyle(IndicatorStyle style) { indicatorStyle = style; invalidate(); }
	/**
	 * Both heights are part of the height onMeasure computes, so these setters request a new
	 * layout as well as a redraw.
	 */
	public void setFooterIndicatorHeight(float height) { indicatorHeight = height; requestLayout(); invalidate(); }
	public void setFooterLineHeight(float height) { footerLineHeight = height; requestLayout(); invalidate(); }

	/** Receives the pager's page changes through this indicator. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setViewPager(ViewPager pager) {
		// The old pager loses this listener first, so after a swap it no longer changes
		// currentPage.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
			currentPage = viewPager.getCurrentItem();
		}
		invalidate();
	}

	/** Attaches pager and moves it to page position. */
	public void setViewPager(ViewPager pager, int position) {
		setViewPager(pager);
		setCurrentItem(position);
	}

	public void setCurrentItem(int position) {
		// Positions outside 0 to count-1 are ignored, so a tap before the first page or past the
		// last one does nothing. With no pager or adapter the count is 0, and every position is
		// rejected.
		if (viewPager != null && position >= 0 && position < pageCount()) {
			viewPager.setCurrentItem(position);
			currentPage = position;
			invalidate();
		}
	}

	private int pageCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	private String title(int position) {
		CharSequence title = viewPager.getAdapter().getPageTitle(position);
		return title == null ? "" : title.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The height adds padding, text size, 16dp of spacing and both footer heights. At density
		// 2 with no padding that is 30 + 32 + 8 + 4 = 74 px, and resolveSize lets the parent's
		// spec cap or fix it.
		int height = (int) (getPaddingTop() + getPaddingBottom() + textPaint.getTextSize() + 16 * density + indicatorHeight + footerLineHeight);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) {
			return;
		}
		float width = getWidth();
		float bottom = getHeight() - getPaddingBottom();
		// Titles sit 8dp above the indicator. In the 74 px example the baseline is 74 - 4 - 8 - 16
		// = 46.
		float baseline = bottom - footerLineHeight - indicatorHeight - 8 * getResources().getDisplayMetrics().density;
		textPaint.setColor(selectedColor);
		canvas.drawText(title(currentPage), width / 2f, baseline, textPaint);
		textPaint.setColor(textColor);
		if (currentPage > 0) {
			canvas.drawText(title(currentPage - 1), width / 6f, baseline, textPaint);
		}
		if (currentPage < count - 1) {
			canvas.drawText(title(currentPage + 1), width * 5f / 6f, baseline, textPaint);
		}
		canvas.drawRect(0, bottom - footerLineHeight, width, bottom, footerPaint);
		// Only the Underline style uses this half width, so its bar spans exactly the centred
		// title.
		float titleHalf = textPaint.measureText(title(currentPage)) / 2f;
		if (indicatorStyle == IndicatorStyle.Triangle) {
			Path triangle = new Path();
			// The apex sits indicatorHeight above the footer line, and the base is twice that
			// wide, for example 8 px tall and 16 px wide at density 2.
			triangle.moveTo(width / 2f, bottom - footerLineHeight - indicatorHeight);
			triangle.lineTo(width / 2f + indicatorHeight, bottom - footerLineHeight);
			triangle.lineTo(width / 2f - indicatorHeight, bottom - footerLineHeight);
			triangle.close();
			canvas.drawPath(triangle, footerPaint);
		} else if (indicatorStyle == IndicatorStyle.Underline) {
			canvas.drawRect(width / 2f - titleHalf, bottom - footerLineHeight - indicatorHeight, width / 2f + titleHalf,
					bottom - footerLineHeight, footerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewPager == null || pageCount() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Thirds of the width decide the tap. At width 300, an up at x < 100 goes back, one at
			// x > 200 goes forward, and one in the middle third does nothing.
			if (event.getX() < getWidth() / 3f) {
				setCurrentItem(currentPage - 1);
			} else if (event.getX() > getWidth() * 2f / 3f) {
				setCurrentItem(currentPage + 1);
			}
		}
		// Returning true for every event, ACTION_DOWN included, is what lets the following
		// ACTION_UP reach this view.
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Selections made on the pager itself, swipes included, move the centred title here.
		currentPage = position;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}
}
