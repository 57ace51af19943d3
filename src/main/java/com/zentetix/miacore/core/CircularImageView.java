/*
 * Shows its drawable cropped to a circle, optionally inside a filled ring. onDraw turns the
 * drawable into a bitmap and paints the ring disc first. It then draws the inner circle through a
 * BitmapShader scaled so the bitmap covers it, centre-cropping the longer side. loadImage
 * downloads on a new thread and posts the result back to the UI thread, and loadingUrl lets only
 * the latest request set the image.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to a circle inside a ring of the border colour.
 * loadImage fetches a picture URL in the background.
 */
public class CircularImageView extends ImageView {

	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Ring thickness in pixels; 0 draws no ring.
	 */
	private int borderWidth = 0;
	private String loadingUrl;

	public CircularImageView(Context context) {
		super(context);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderWidth(int width) {
		borderWidth = Math.max(0, width);
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	/** Downloads the picture at url and shows it; a failed download keeps the current image. */
	public void loadImage(final String url) {
		loadingUrl = url;
		// loadingUrl is updated before this check, so a null or empty url also makes any download
		// still in flight discard its result.
		if (url == null || url.length() == 0) {
			return;
		}
		// The download runs on a new thread, and post hands the bitmap back to the UI thread,
		// where setImageBitmap may be called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtils.downloadBitmap(url);
				if (bitmap == null) {
					return;
				}
				post(new Runnable() {
					@Override
					public void run() {
						// a later loadImage call wins over an older download
						if (url.equals(loadingUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = bitmapOf(getDrawable());
		// The circle fits the smaller side of the content box; with no bitmap or no room,
		// ImageView draws normally.
		int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (bitmap == null || size <= 0) {
			super.onDraw(canvas);
			return;
		}
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float outer = size / 2f;
		// The inner radius stops at 0 when the border is wider than the outer radius.
		float inner = Math.max(0, outer - borderWidth);
		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, outer, borderPaint);
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The shorter bitmap side is fitted to the inner diameter. For example, a 200x100 bitmap
		// with an inner radius of 40 scales by 0.8 to 160x80 and is shifted so its centre lands on
		// (cx, cy).
		float scale = (2 * inner) / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		shader.setLocalMatrix(matrix);
		imagePaint.setShader(shader);
		canvas.drawCircle(cx, cy, inner, imagePaint);
	}

	/**
	 * A BitmapDrawable's own bitmap is used directly. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap on every call, and one without an intrinsic size gives null.
	 */
	private static Bitmap bitmapOf(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
