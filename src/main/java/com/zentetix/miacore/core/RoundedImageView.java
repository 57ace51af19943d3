/*
 * Draws its drawable as a circular picture inside a solid ring. Each onDraw extracts a Bitmap from
 * the current drawable, whether plain, Glide-wrapped or mid-transition. It copies the bitmap,
 * scales it to a square as wide as the view and masks it to a circle. It then paints the border
 * circle and a shader-filled circle on top. onMeasure stores viewWidth and viewHeight as the
 * measured size minus one border on each side, and onDraw derives the circle geometry from
 * viewWidth. If no bitmap can be extracted, nothing is drawn.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

public final class RoundedImageView extends LazyImageView {

    /**
     * Ring thickness in pixels on each side; it is subtracted twice from the measured size and
     * added to the circle centre and to the outer radius.
     */
    private int borderWidth = 4;
    private int viewWidth;
    private int viewHeight;
    private Bitmap image;
    private Paint paint;
    private Paint paintBorder;
    /**
     * Rebuilt on every onDraw from the freshly cropped bitmap.
     */
    private BitmapShader shader;

    public RoundedImageView(Context context) {
        super(context);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);

        setBorderColor(0xffcccccc);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        if (paintBorder != null) {
            paintBorder.setColor(borderColor);
        }

        this.invalidate();
    }

    /**
     * Clears image first, so a failed extraction leaves it null and onDraw draws nothing; any cast
     * that does not match the actual drawable throws and is caught below.
     */
    private void loadBitmap() {
        image = null;


        Drawable drawable = this.getDrawable();
        try{
            if (drawable instanceof GlideBitmapDrawable) {
                // CASE 1
                this.image = ((GlideBitmapDrawable)drawable).getBitmap();
            } else if (drawable instanceof SquaringDrawable) {
                //CASE 2
                SquaringDrawable _sd = (SquaringDrawable)drawable;
                // Assumes the drawable current inside the SquaringDrawable is a
                // GlideBitmapDrawable; any other type fails the cast and is caught.
                GlideBitmapDrawable shadowed = (GlideBitmapDrawable)_sd.getCurrent();

                this.image = shadowed.getBitmap();
            } else if (drawable instanceof TransitionDrawable) {
                // TransitionDrawable is a LayerDrawable, so its layers can be read directly.
                LayerDrawable ldd = (LayerDrawable)drawable;

                // The last layer is the drawable the transition ends on.
                Drawable d = ldd.getDrawable(ldd.getNumberOfLayers() - 1).getCurrent();

                if (d instanceof GlideBitmapDrawable) {
                    this.image = ((GlideBitmapDrawable)d).getBitmap();
                } else {
                    // An end layer that is not a Glide drawable is assumed to be a BitmapDrawable.
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable)d;
                    this.image=bitmapDrawable.getBitmap();
                }

            } else {
                // A null drawable, or one that is not a BitmapDrawable, throws here and is caught,
                // leaving image null.
                this.image = ((BitmapDrawable)drawable).getBitmap();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is extracted again on every draw, so a drawable swapped by Glide shows up on
        // the next frame.
        loadBitmap();

        // image is not ready
        if (image == null) {
            return;
        }

        if(this.getWidth()==0 || this.getHeight()==0)
            return; // measure not yet taken

        // copy(..., true) yields a mutable ARGB_8888 copy, and getWidth() is the side length the
        // copy is scaled to.
        Bitmap croppedBitmap = getCroppedBitmap(image.copy(Bitmap.Config.ARGB_8888, true), this.getWidth());

        if (croppedBitmap != null) {
            canvas.drawBitmap(croppedBitmap, 0f, 0f, null);


            // init shader
            shader = new BitmapShader(croppedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);

            // Worked example: width 100 and borderWidth 4 give viewWidth 92 and circleCenter 46.
            // The ring is then drawn at (50, 50) with radius 50 and the image circle at (50, 50)
            // with radius 46, leaving a 4 px ring.
            int circleCenter = viewWidth / 2;

            canvas.drawCircle(
                    circleCenter + borderWidth,
                    circleCenter + borderWidth,
                    circleCenter + borderWidth,
                    paintBorder);
            canvas.drawCircle(
                    circleCenter + borderWidth,
                    circleCenter + borderWidth,
                    circleCenter,
                    paint);
        }
    }

    /**
     * radius is used as a side length: the bitmap is scaled to radius by radius unless it already
     * has that size, and is then masked to a circle.
     */
    private Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;

        if(bmp.getWidth() != radius || bmp.getHeight() != radius)
            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        else
            sbmp = bmp;

        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the output to fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(ColorParser.parseColor("e7e7e7"));
        canvas.drawCircle((sbmp.getWidth()/2)+0.7f, (sbmp.getHeight()/2)+0.7f, (sbmp.getWidth()/2)+0.1f, paint);
        // SRC_IN keeps bitmap pixels only where the circle just drawn has alpha, cutting the
        // square down to a disc.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY and AT_MOST specs use the given size. UNSPECIFIED specs keep the last measured
        // size (viewWidth or viewHeight plus both borders).
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);
        // [borderWidth] border
        viewWidth = width - (borderWidth * 2);
        viewHeight = height - (borderWidth * 2);
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        return (specMode == MeasureSpec.UNSPECIFIED) ? viewWidth + (borderWidth * 2) : specSize;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        return (specMode == MeasureSpec.UNSPECIFIED) ? viewHeight + (borderWidth * 2) : specSize;
    }
}
