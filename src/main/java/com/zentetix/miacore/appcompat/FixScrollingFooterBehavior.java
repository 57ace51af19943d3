/*
 * A scrolling-view behavior that also keeps the child's bottom padding equal to the app bar's
 * total scroll range plus its current top. For example, a scroll range of 200 gives padding 200
 * while the bar is expanded (top 0) and 0 once it is fully collapsed (top -200). The padding
 * update runs after the inherited positioning on every dependency change.
 */
package com.zentetix.miacore.appcompat;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
        super();
    }

    public FixScrollingFooterBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
        // The first dependency is cast without a check and kept, so later calls always use that
        // same app bar.
        if(appBarLayout==null) {
            appBarLayout = (AppBarLayout) dependency;
        }
        final boolean isChangedSuperClass = super.onDependentViewChanged(parent, child, dependency);
        final int targetPadding = calculateBottomPadding(appBarLayout);
        final boolean isChangedPadding = targetPadding != child.getPaddingBottom();
        if (isChangedPadding) {
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    targetPadding);
            child.requestLayout();
        }
        // Reports a change if either the inherited positioning or the padding moved, so the
        // coordinator re-lays out the child.
        return isChangedPadding || isChangedSuperClass;
    }

    private int calculateBottomPadding(final AppBarLayout abl) {
        return abl.getTotalScrollRange() + abl.getTop();
    }
}
