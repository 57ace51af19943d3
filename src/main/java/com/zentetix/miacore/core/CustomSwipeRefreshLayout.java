/*
 * Lets a host decide whether the pull-to-refresh gesture may start: canChildScrollUp asks the
 * registered callback, and falls back to SwipeRefreshLayout's own check of its child when no
 * callback is set.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Returning true means the content can still scroll up, so SwipeRefreshLayout does not begin a
     * refresh pull; setting the callback to null restores the default check.
     */
    public boolean canChildScrollUp() {
        if (onCustomSwipeRefreshLayout != null) {
            return onCustomSwipeRefreshLayout.canScroll();
        } else {
            return super.canChildScrollUp();
        }
    }

    public OnCustomSwipeRefreshLayout getOnCustomSwipeRefreshLayout() {
        return onCustomSwipeRefreshLayout;
    }

    public void setOnCustomSwipeRefreshLayout(OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout) {
        this.onCustomSwipeRefreshLayout = onCustomSwipeRefreshLayout;
    }

    public interface OnCustomSwipeRefreshLayout {

        boolean canScroll();

    }

}
