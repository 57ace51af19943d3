package com.zentetix.miacore.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports its size to a listener each time the size changes (the first time
 * once it is laid out).
 */
public class SizeRetrieverFrameLayout extends FrameLayout {

    public interface OnSizeRetrievedListener {
        void onSizeRetrieved(int width, int height);
    }

    private OnSizeRetrievedListener onSizeRetrievedListener;

    public SizeRetrieverFrameLayout(Context context) {
        super(context);
    }

    public SizeRetrieverFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeRetrieverFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A listener set after the layout already has a size is told that size at once.
     */
    public void setOnSizeRetrievedListener(OnSizeRetrievedListener listener) {
        this.onSizeRetrievedListener = listener;
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onSizeRetrieved(getWidth(), getHeight());
        }
    }

    public void removeOnSizeRetrievedListener() {
        this.onSizeRetrievedListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeRetrievedListener != null) {
            onSizeRetrievedListener.onSizeRetrieved(w, h);
        }
    }
}
