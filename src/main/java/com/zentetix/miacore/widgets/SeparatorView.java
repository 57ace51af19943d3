package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin line between views. Its color is its background, light grey until a style's "color"
 * sets it.
 */
public class SeparatorView extends View {

    public SeparatorView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.LTGRAY);
        }
    }
}
