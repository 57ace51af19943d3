/*
 * A single-line TextView that scrolls overflowing text as a marquee. TextView animates a marquee
 * only while the view reports focus, so the overrides keep it reporting focus once it has gained
 * it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom Text view for Marquee TextView auto scroll just a single line of text.
 */

public class MarqueeTextView extends TextView {

    /**
     * Starts false and only ever becomes true. It is the value isFocused reports.
     */
    protected boolean isFocused;

    public MarqueeTextView(Context context, AttributeSet attrs,
                    int defStyle) {
            super(context, attrs, defStyle);
            init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
    }

    public MarqueeTextView(Context context) {
            super(context);
            init();
    }

    /**
     * The fading edge length of 2 is in pixels.
     */
    private void init() {
            setSingleLine();
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setFadingEdgeLength(2);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                    Rect previouslyFocusedRect) {
            // Focus losses are not passed to TextView, so the marquee keeps running after another
            // view takes focus.
            if (focused == true) {
                    isFocused = true;
                    super.onFocusChanged(isFocused, direction,
                                    previouslyFocusedRect);
            }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
            // Only window focus gains reach TextView, so losing window focus does not stop the
            // marquee.
            if (hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
            }
    }

    /**
     * Returns the sticky flag rather than the real focus state.
     */
    @Override
    public boolean isFocused() {
            return isFocused;
    }
	
}
