package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to the largest centred circle, with a shadow of
 * shadowRadius pixels in shadowColor around it (the circle shrinks to leave room for the shadow).
 */
public class MIACircularImageView extends ImageView {

    private float shadowRadius = 0f;
    private int shadowColor = Color.argb(0x60, 0, 0, 0);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();

    public MIACircularImageView(Context context) {
        super(context);
        init();
    }

    public MIACircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIACircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.WHITE);
        // shadow layers on shapes are drawn in software only before Android 9
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setShadowRadius(float radius) {
        this.shadowRadius = Math.max(0f, radius);
        invalidate();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - shadowRadius;
        if (radius <= 0) {
            return;
        }
        if (shadowRadius > 0) {
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            canvas.drawCircle(cx, cy, radius, shadowPaint);
        }
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
