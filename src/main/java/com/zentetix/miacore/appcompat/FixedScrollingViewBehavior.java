/*
 * Replaces the measurement of match_parent children that depend on an AppBarLayout, giving them an
 * exact height sized to the parent minus the app bar's non-scrolling part. It picks the first
 * AppBarLayout among the child's dependencies and only acts once that bar has been laid out.
 * Returning false in every other case leaves the child to the coordinator's default measuring.
 */
package com.zentetix.miacore.appcompat;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixedScrollingViewBehavior() {}

    public FixedScrollingViewBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Only handle children whose height is match_parent
        if (child.getLayoutParams().height == CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            // Now let's find the AppBarLayout
            List<View> dependencies = parent.getDependencies(child);
            if (dependencies.isEmpty()) {
                return false;
            }

            final AppBarLayout appBar = findFirstAppBarLayout(dependencies);
            // Before the app bar is laid out its measured height is not usable, so measurement
            // falls back to the default.
            if (appBar != null && ViewCompat.isLaidOut(appBar)) {
                // Copies fitsSystemWindows from the app bar so the child receives window insets
                // the same way.
                if (ViewCompat.getFitsSystemWindows(appBar)) {
                    ViewCompat.setFitsSystemWindows(child, true);
                }

                // Parent height, minus the app bar height, plus the part of the bar that can
                // scroll away, bounded by the height still free. For example, a parent of 1000, a
                // bar of 300 with scroll range 200 and heightUsed 0 give 1000 - 300 + min(200,
                // 1000) = 900.
                int availableHeight = parent.getHeight() - appBar.getMeasuredHeight() + Math.min(appBar.getTotalScrollRange(), parent.getHeight() - heightUsed);
                final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        availableHeight, View.MeasureSpec.EXACTLY);

                // Now measure the scrolling view with the correct height
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);

                // True tells the coordinator the child is already measured.
                return true;
            }
        }
        return false;
    }

    private static AppBarLayout findFirstAppBarLayout(List<View> views) {
        // Scans in dependency order and returns the first AppBarLayout, or null when none is
        // present.
        for (int i = 0, z = views.size(); i < z; i++) {
            View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }

}
