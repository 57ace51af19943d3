package com.zentetix.miacore.social;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the share panel. With scrolling disabled it ignores swipes, so the pages only
 * change through setCurrentItem.
 */
public class ShareViewPager extends ViewPager
{
    private boolean scrollingEnabled = true;

    public ShareViewPager(Context context)
    {
        super(context);
    }

    public ShareViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
