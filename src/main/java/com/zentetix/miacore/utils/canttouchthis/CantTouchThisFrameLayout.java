/*
 * Swallows every touch except one inside a padding corner, where the point lies in both a
 * horizontal and a vertical padding strip, and tells a listener when a swallowed touch is
 * released. With 20 px padding all round on a 200×200 layout, a touch at (10,10) goes to
 * FrameLayout, while (10,100) or (100,100) is swallowed and its release calls the listener.
 */
package com.zentetix.miacore.utils.canttouchthis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CantTouchThisFrameLayout extends FrameLayout {

    /**
     * While null, releases are swallowed without notice.
     */
    private CantTouchThisListener cantTouchThisListener;

    public CantTouchThisFrameLayout(Context context) {
        super(context);
    }

    public CantTouchThisFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchThisListener(CantTouchThisListener cantTouchThisListener) {
        this.cantTouchThisListener = cantTouchThisListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean addHorizontal = motionEvent.getX() < getPaddingLeft() ||
                motionEvent.getX() > getMeasuredWidth() - getPaddingRight();
        boolean addVertical = motionEvent.getY() < getPaddingTop() ||
                motionEvent.getY() > getMeasuredHeight() - getPaddingBottom();

        // An axis with no padding never counts, so a layout padded only left and right swallows
        // every touch.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) addHorizontal = false;
        if (getPaddingTop() == 0 && getPaddingBottom() == 0) addVertical = false;

        if (addHorizontal && addVertical) {
            return super.onTouchEvent(motionEvent);
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (cantTouchThisListener != null) {
                    cantTouchThisListener.onTouchThis();
                }
            }

            // Returning true for the down event keeps the gesture's later events, including
            // ACTION_UP, coming here.
            return true;
        }
    }
}
