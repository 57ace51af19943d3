package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Loads the images the settings name (a setting's value: a file of the images package, or an
 * image stored in app_settings) and scales drawables.
 */
public final class BitmapLoader {

	private BitmapLoader() {
	}

	/** The image named name, from the images folder or else the settings db; null if neither has it. */
	public static Bitmap getImageBitmap(String name, Context context) {
		if (name == null || name.length() == 0 || context == null) {
			return null;
		}
		byte[] bytes = ImageUtils.getImageFromLocal(context, name);
		if (bytes == null) {
			bytes = ImageUtils.getImageFromDB(SQLiteHelper.getInstance(context), name);
		}
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The image named name as a BitmapDrawable, or null. */
	public static Drawable getImage(String name, Context context) {
		Bitmap bitmap = getImageBitmap(name, context);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/** The image named name scaled by scale, or null. */
	public static Drawable getScaledImage(String name, float scale, Context context) {
		return scale(getImageBitmap(name, context), scale, context);
	}

	/** The drawable resource resId scaled by scale. */
	public static Drawable getScaledImageDrawable(int resId, float scale, Context context) {
		return scale(BitmapFactory.decodeResource(context.getResources(), resId), scale, context);
	}

	/** drawable scaled by scale; null stays null. */
	public static Drawable getScaledImageDrawable(BitmapDrawable drawable, float scale, Context context) {
		return drawable == null ? null : scale(drawable.getBitmap(), scale, context);
	}

	/**
	 * The image named name with its shape filled by colors[0], and by colors[1] (when given) while
	 * pressed or selected; null when there is no such image.
	 */
	public static Drawable getMaskedImage(String name, Context context, int[] colors) {
		Bitmap bitmap = getImageBitmap(name, context);
		if (bitmap == null || colors == null || colors.length == 0) {
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		}
		StateListDrawable states = new StateListDrawable();
		if (colors.length > 1) {
			Drawable active = tinted(bitmap, colors[1], context);
			states.addState(new int[] { android.R.attr.state_pressed }, active);
			states.addState(new int[] { android.R.attr.state_selected }, active);
		}
		states.addState(new int[] {}, tinted(bitmap, colors[0], context));
		return states;
	}

	private static Drawable tinted(Bitmap bitmap, int color, Context context) {
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return drawable;
	}

	private static Drawable scale(Bitmap bitmap, float scale, Context context) {
		if (bitmap == null) {
			return null;
		}
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
