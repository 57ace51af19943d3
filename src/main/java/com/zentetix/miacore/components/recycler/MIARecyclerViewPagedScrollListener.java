package com.zentetix.miacore.components.recycler;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Makes a list scroll by pages: once a scroll settles, the list snaps so that the nearest page
 * boundary (a multiple of the page size, in pixels) is aligned with the start of the list.
 */
public class MIARecyclerViewPagedScrollListener extends RecyclerView.OnScrollListener {

    private final float pageSize;

    public MIARecyclerViewPagedScrollListener(float pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState != RecyclerView.SCROLL_STATE_IDLE || pageSize <= 0)
            return;

        boolean horizontal = recyclerView.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;

        int offset = horizontal ? recyclerView.computeHorizontalScrollOffset() : recyclerView.computeVerticalScrollOffset();
        int snapped = (int) (Math.round(offset / pageSize) * pageSize);
        int delta = snapped - offset;

        if (delta == 0)
            return;

        if (horizontal)
            recyclerView.smoothScrollBy(delta, 0);
        else
            recyclerView.smoothScrollBy(0, delta);
    }

    public float getPageSize() {
        return pageSize;
    }
}
