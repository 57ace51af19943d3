package com.zentetix.miacore.components.recycler.decoration;

import android.graphics.Rect;
import android.support.annotation.Px;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decorator to setup any ItemDecoration to manage the margin of each cell based on its position
 * in the grid layout.
 *
 * You can create a space on top of a (any) child (grid) or all around the (grid).
 */

public class GridLayoutMarginDecoration extends BaseLayoutMargin {

    /**
     * Create margin for the GridLayout
     *
     * @param spanCount   number of columns for the grid layout
     * @param itemSpacing value in pixel
     * @param lineSpacing value in pixel
     */
    public GridLayoutMarginDecoration(int spanCount, @Px int itemSpacing, @Px int lineSpacing) {
        // spanCount is the number of columns (vertical) or rows (horizontal); itemSpacing and
        // lineSpacing are pixel gaps between cells and between lines.
        super(spanCount, itemSpacing, lineSpacing);
    }

    @Override
    public void setPadding(RecyclerView parent, @Px int padding) {
        super.setPadding(parent, padding);
    }

    @Override
    public void setPadding(RecyclerView parent, @Px int left, @Px int top, @Px int right,
                           @Px int bottom) {
        super.setPadding(parent, left, top, right, bottom);
    }

    @Override
    public void setOnClickLayoutMarginItemListener(OnClickLayoutMarginItemListener listener) {
        super.setOnClickLayoutMarginItemListener(listener);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This is RecyclerView.NO_POSITION (-1) for a view that is being removed, so position
        // alone does not prove the item is still in the adapter.
        int position = parent.getChildAdapterPosition(view);
        // Both casts require a GridLayoutManager with its own LayoutParams; any other layout
        // manager throws ClassCastException here.
        int orientation = ((GridLayoutManager) parent.getLayoutManager()).getOrientation();
        boolean reverseLayout = ((GridLayoutManager) parent.getLayoutManager()).getReverseLayout();
        int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        // Runs on every offset pass, not only once per view, so it repeats whenever the list is
        // laid out again.
        setupClickLayoutMarginItem(parent.getContext(), view, position, spanIndex, state);
        calculateMargin(outRect, position, spanIndex, state.getItemCount(), orientation, reverseLayout);
    }

}
