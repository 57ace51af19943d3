package com.zentetix.miacore.components.recycler.decoration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Callback for clicks on items decorated by a layout margin decoration, in case user want to
 * provide a action from outside.
 */

public interface OnClickLayoutMarginItemListener {

    /**
     * Click event called every time user clicks on item in grid decorator. Works only for {@link android.support.v7.widget.GridLayoutManager}
     * @param context   context environment
     * @param view      clicked view
     * @param position  adapter position to be handled
     * @param spanIndex adapter span index to be handled
     * @param state     recycler view state
     */
    void onClick(Context context, View view, int position, int spanIndex, RecyclerView.State state);
}
