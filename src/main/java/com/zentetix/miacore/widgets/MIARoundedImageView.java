package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to a rectangle with rounded corners (borderRadius pixels)
 * and framed by a border of borderWidth pixels in borderColor. A radius of 0 gives square corners.
 */
public class MIARoundedImageView extends ImageView {

    private float borderRadius = 0f;
    private float borderWidth = 0f;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public MIARoundedImageView(Context context) {
        super(context);
        init();
    }

    public MIARoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIARoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderRadius(float radius) {
        this.borderRadius = Math.max(0f, radius);
        invalidate();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = Math.max(0f, width);
        borderPaint.setStrokeWidth(this.borderWidth);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(borderRadius, Math.min(getWidth(), getHeight()) / 2f);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);

        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        if (borderWidth > 0) {
            // the stroke is centred on its path: inset by half its width so it stays inside the view
            float half = borderWidth / 2f;
            bounds.inset(half, half);
            float strokeRadius = Math.max(0f, radius - half);
            canvas.drawRoundRect(bounds, strokeRadius, strokeRadius, borderPaint);
        }
    }
}
