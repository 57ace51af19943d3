/*
 * Edit text that rises when focused and sinks back when focus leaves, by animating translationZ
 * between 2dp and 8dp over 200 ms. Every constructor runs init, which builds both animators and a
 * main-thread runnable, tags the view textField and registers the view as its own focus listener.
 * onFocusChange posts that runnable only when the focus state actually changes.
 */
package com.zentetix.miacore.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class ElevationEditText extends AppCompatEditText implements View.OnFocusChangeListener{

    private Handler handler;
    private boolean hasFocus = false;
    private Runnable runnable;
    private ObjectAnimator elevationUp;
    private ObjectAnimator elevationDown;

    public ElevationEditText(Context context) {
        super(context);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The resting elevation and translation Z are set only on Lollipop and above; all values scale
     * by display density, so at density 2.0 the range is 4 to 16 pixels.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslationZ(2 * (getContext().getResources().getDisplayMetrics().density));
            setElevation(2 * (getContext().getResources().getDisplayMetrics().density));
        }

        elevationUp = ObjectAnimator.ofFloat(this, "translationZ", 2 * (getContext().getResources().getDisplayMetrics().density), 8 * (getContext().getResources().getDisplayMetrics().density));
        elevationUp.setDuration(200);

        elevationDown = ObjectAnimator.ofFloat(this, "translationZ", 8 * (getContext().getResources().getDisplayMetrics().density), 2 * (getContext().getResources().getDisplayMetrics().density));
        elevationDown.setDuration(200);

        handler = new Handler(Looper.getMainLooper());
        // Cancels both animators before starting the one that matches the latest focus state, so
        // quick focus changes do not leave two animations running.
        runnable = new Runnable() {
            @Override
            public void run() {
                elevationUp.cancel();
                elevationDown.cancel();
                if(hasFocus){
                    elevationUp.start();
                }
                else {
                    elevationDown.start();
                }
            }
        };

        setTag("textField");
        // Because the view is its own focus listener, a caller that sets another
        // OnFocusChangeListener replaces this one and the animation stops.
        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean gainedFocus) {
        // Repeated reports of the same focus state are ignored.
        if(gainedFocus==hasFocus){
            return;
        }
        hasFocus = gainedFocus;
        handler.post(runnable);
    }
}
