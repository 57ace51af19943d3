package com.zentetix.miacore.components.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.Px;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the margin decorations: keeps the span count and spacings, pads the list, reports
 * clicks on decorated items, and leaves the margin arithmetic to MarginDelegate.
 */
public abstract class BaseLayoutMargin extends RecyclerView.ItemDecoration {

    private final MarginDelegate marginDelegate;
    private OnClickLayoutMarginItemListener onClickLayoutMarginItemListener;

    public BaseLayoutMargin(int spanCount, @Px int itemSpacing, @Px int lineSpacing) {
        this.marginDelegate = new MarginDelegate(spanCount, itemSpacing, lineSpacing);
    }

    /**
     * The same padding on the four sides of the list; children may draw into it.
     */
    public void setPadding(RecyclerView parent, @Px int padding) {
        setPadding(parent, padding, padding, padding, padding);
    }

    public void setPadding(RecyclerView parent, @Px int left, @Px int top, @Px int right, @Px int bottom) {
        parent.setClipToPadding(false);
        parent.setPadding(left, top, right, bottom);
    }

    public void setOnClickLayoutMarginItemListener(OnClickLayoutMarginItemListener listener) {
        this.onClickLayoutMarginItemListener = listener;
    }

    /**
     * Routes clicks on the item view to the listener, with the position and span index of this
     * layout pass. Without a listener the item keeps its own click handling.
     */
    protected void setupClickLayoutMarginItem(final Context context, final View view, final int position, final int spanIndex, final RecyclerView.State state) {
        if (onClickLayoutMarginItemListener == null)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickLayoutMarginItemListener != null)
                    onClickLayoutMarginItemListener.onClick(context, v, position, spanIndex, state);
            }
        });
    }

    protected void calculateMargin(Rect outRect, int position, int spanIndex, int itemCount, @IntRange(from = 0, to = 1) int orientation, boolean reverseLayout) {
        marginDelegate.calculateMargin(outRect, position, spanIndex, itemCount, orientation, reverseLayout);
    }
}
