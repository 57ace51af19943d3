package com.zentetix.miacore.components.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentetix.miacore.R;

/**
 * Item decorator for RecyclerView, draws a transparent drawable between items in the view,
 *  with the specified spacing
 */

public class MIADividerItemDecorator extends DividerItemDecoration {
    private Drawable mDivider;         //divider to be drawn between cells (our pixel)
    private int mSize;                 //spacing between cells
    private int mOrientation;          //orientation (vertical or horizontal)

    /**
     * spacing is the full gap in pixels between cells. A divider larger than spacing gives a
     * negative offset.
     */
    public MIADividerItemDecorator(Context context, int orientation, int spacing) {
        super(context, orientation);
        mSize = spacing;
        mOrientation = orientation;

        //that's the divider (pixel) that will separate the cells
        mDivider = context.getResources().getDrawable(R.drawable.transparent_divider);

        //we set the divider as  "drawable" of our superclass
        setDrawable(mDivider);
    }

    /**
     * Replaces the parent's offset entirely. Only the trailing side gets space, so the last item
     * also gets a gap. The divider's own size is subtracted: spacing 16 with a 1 px divider gives
     * 15. Any orientation other than VERTICAL is treated as horizontal.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //spacing between cells is applied only to bottom and right, as padding or margin are taken
        //in account
        //The bottom cell must have the same space as the others

        if(mOrientation == DividerItemDecoration.VERTICAL)
            outRect.set(0, 0, 0, mSize - mDivider.getIntrinsicHeight());
        else
            outRect.set(0, 0, mSize - mDivider.getIntrinsicWidth(), 0);
    }
}
