package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Recolours map pins: the category colour of a point of interest paints its marker.
 */
public class BitmapUtil {

	/**
	 * A copy of bitmap whose visible pixels take the given colours, from colors[0] at the top to
	 * the last colour at the bottom (one colour paints it plainly). Transparency is kept, so the
	 * pin keeps its shape.
	 */
	public static Bitmap colorifyBitmap(Bitmap bitmap, int[] colors) {
		if (bitmap == null || colors == null || colors.length == 0) {
			return bitmap;
		}
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (colors.length == 1) {
			paint.setColor(colors[0]);
		} else {
			paint.setShader(new LinearGradient(0, 0, 0, bitmap.getHeight(), colors, null, Shader.TileMode.CLAMP));
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
		return result;
	}
}
