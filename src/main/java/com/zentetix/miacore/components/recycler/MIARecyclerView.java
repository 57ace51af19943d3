/*
 * A RecyclerView that scales fling velocity along its configured axis and can turn scrolling off
 * per axis. fling multiplies the horizontal velocity when the direction is HORIZONTAL and the
 * vertical one otherwise, then passes truncated ints to RecyclerView. The canScroll methods
 * require both the flag and RecyclerView's own answer, and with both axes off, touch events are
 * not dispatched at all.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 * This class is a customized RecyclerView
 *
 */
public class MIARecyclerView extends RecyclerView {

    /**
     * Starts at 0 but every constructor chain sets it to 1, so flings are unscaled until
     * setFlingSpeed is called.
     */
    private float flingSpeed = 0;
    private MIARecyclerViewConfiguration.Direction direction;
    private boolean horizontalScrollingEnabled = true;
    private boolean verticalScrollingEnabled = true;

    float flingVelocityX = 0;
    float flingVelocityY = 0;

    public void setHorizontalScrollingEnabled(boolean horizontalScrollingEnabled) {
        this.horizontalScrollingEnabled = horizontalScrollingEnabled;
    }
    public void setVerticalScrollingEnabled(boolean verticalScrollingEnabled) {
        this.verticalScrollingEnabled = verticalScrollingEnabled;
    }
    public MIARecyclerView(Context context) {
        this(context, null);
    }

    public MIARecyclerView(Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MIARecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        flingSpeed = 1;
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {

        flingVelocityX = velocityX;
        flingVelocityY = velocityY;

        // Example: flingSpeed 1.5 with HORIZONTAL turns velocityX 2000 into 3000 and leaves
        // velocityY as is; a null direction takes the vertical branch.
        if (direction == MIARecyclerViewConfiguration.Direction.HORIZONTAL) {

            flingVelocityX *= flingSpeed;

        } else { //any other direction

            flingVelocityY *= flingSpeed;
        }

        // The int casts truncate toward zero, so 1001 with speed 0.5 becomes 500.
        return super.fling((int)flingVelocityX, (int) flingVelocityY);
    }
    public void setDirection(MIARecyclerViewConfiguration.Direction direction) {
        this.direction = direction;
    }

    public void setFlingSpeed(float flingSpeed) {
        this.flingSpeed = flingSpeed;
    }


    @Override
    public boolean canScrollVertically(int direction) {
        return verticalScrollingEnabled && super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return horizontalScrollingEnabled && super.canScrollHorizontally(direction);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means neither this view nor its children get the
        // event.
        if (!horizontalScrollingEnabled && !verticalScrollingEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
