/*
 * Splits grid spacing per item: the cross-axis gap is shared between neighbouring spans so that
 * every inner gap adds up to the full spacing and the outer edges get none. Along the scroll axis,
 * each item after the first spanCount positions gets a full gap on its leading side.
 */
package com.zentetix.miacore.components.recycler.decoration;

import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.Px;
import android.support.v7.widget.GridLayoutManager;

/**
 * An internal class created to limit the duplicate code needed to calculate margin in the supported
 * layout.
 *
 * <p>
 * currently supported
 * <ul>
 * <li>{@link android.support.v7.widget.GridLayoutManager}</li>
 * </ul>
 */

class MarginDelegate {

    private final int spanCount;
    private final int itemSpacing;
    private final int lineSpacing;

    MarginDelegate(int spanCount, @Px int itemSpacing, @Px int lineSpacing) {
        this.spanCount = spanCount;
        this.itemSpacing = itemSpacing;
        this.lineSpacing = lineSpacing;
    }

    void calculateMargin(Rect outRect, int position, int spanIndex, int itemCount, @IntRange(from = 0, to = 1) int orientation, boolean reverseLayout) {
        if (orientation == GridLayoutManager.VERTICAL) { //vertical
            // Example with spanCount 3 and itemSpacing 30: span 0 gets left 0 and right 20, span 1
            // gets 10 and 10, span 2 gets 20 and 0, so each gap between columns is 30.
            outRect.left = itemSpacing * spanIndex / spanCount;
            outRect.right = itemSpacing - (spanIndex + 1) * itemSpacing / spanCount;
            if (reverseLayout) {
                // With a reversed layout the first row sits at the far end, so the gap goes below
                // each later item instead of above it.
                if (position >= spanCount) {
                    outRect.bottom = lineSpacing;
                }
            } else {
                if (position >= spanCount) {
                    outRect.top = lineSpacing;
                }
            }
        } else if (orientation == GridLayoutManager.HORIZONTAL) { //horizontal
            // Same split as the vertical case, but applied to lineSpacing across rows, while
            // itemSpacing separates the columns.
            outRect.top = lineSpacing * spanIndex / spanCount;
            outRect.bottom = lineSpacing - (spanIndex + 1) * lineSpacing / spanCount;
            if (reverseLayout) {
                if (position >= spanCount) {
                    outRect.right = itemSpacing;
                }
            } else {
                if (position >= spanCount) {
                    outRect.left = itemSpacing;
                }
            }
        }
    }
}
