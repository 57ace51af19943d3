/*
 * Draws the dots from the adapter's count and highlights the index last given to onPageSelected,
 * so the view must be added to the pager as a listener for the highlight to move. setAdapter must
 * be called before any dot appears. When the data set changes, the observer clamps the index and
 * measures the view again.
 */
package com.zentetix.miacore.social;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the share pages, one per page, the current page's dot darker. Nothing is
 * drawn while there is a single page or none. It follows the pager as its page change listener
 * and the adapter's data set changes.
 */
public class ShareViewPagerIndicator extends View implements ViewPager.OnPageChangeListener
{
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 3 dp in pixels, for example 6 px at density 2.
     */
    private final float radius;
    private PagerAdapter adapter;
    private int currentPage;

    private final DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Pages were removed: with 5 pages and page 4 current, dropping to 3 pages moves it to
            // 2; with no pages it becomes 0.
            if (currentPage >= getCount())
                currentPage = Math.max(0, getCount() - 1);
            // The width depends on the count, so the view is measured again, not just redrawn.
            requestLayout();
            invalidate();
        }
    };

    public ShareViewPagerIndicator(Context context)
    {
        this(context, null);
    }

    public ShareViewPagerIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFCCCCCC);
        selectedDotPaint.setStyle(Paint.Style.FILL);
        selectedDotPaint.setColor(0xFF333333);
    }

    public void setAdapter(PagerAdapter adapter)
    {
        // The old adapter stops notifying this view before the new one is observed.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        this.adapter = adapter;
        if (this.adapter != null)
            this.adapter.registerDataSetObserver(dataSetObserver);
        // Starts on the first dot; the pager's current item is not read.
        currentPage = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    private int getCount()
    {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getCount();
        // Width holds count dots of diameter 2r and count - 1 gaps of 2r, plus 1 for the cast
        // rounding down: with r = 6 and 3 pages that is 36 + 24 + 1 = 61 plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * 2 * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = getCount();
        if (count <= 1)
            return;
        // dots of 2 * radius, 2 * radius apart, centred in the view
        float spacing = 4 * radius;
        float total = count * 2 * radius + (count - 1) * 2 * radius;
        // Centre of the first dot: half the spare width plus one radius. With width 100, no
        // padding and r = 6, 3 dots take 60, so centres fall at 26, 50 and 74.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++)
            canvas.drawCircle(startX + i * spacing, cy, radius, i == currentPage ? selectedDotPaint : dotPaint);
    }

    /**
     * Unused: the highlight changes only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Not checked against the count; a position past the last dot leaves no dot highlighted.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
