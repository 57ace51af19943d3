package com.zentetix.miacore.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap helpers for map pins and navigation bar images.
 */
public class BitmapUtils {

    /**
     * null for a null drawable.
     */
    public static Bitmap bitmapDrawableToBitmap(BitmapDrawable drawable) {
        if (drawable == null) {
            return null;
        }
        return drawable.getBitmap();
    }

    public static BitmapDrawable bitmapToBitmapDrawable(Bitmap bitmap) {
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * A new bitmap of the same size where every visible pixel takes color and keeps its own
     * transparency: a pin shape painted in the app's color. The source is not changed.
     */
    public static Bitmap colorBitmap(Bitmap source, int color) {
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }
}
