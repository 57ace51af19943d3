package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Loads settings images by setting key ("main_bg", a tab's icon_key...). */
public class ImageManager {

	private final Context mContext;

	public ImageManager(Context context) {
		mContext = context;
	}

	/**
	 * The image the setting key names; a key that is no setting is taken as the image's own
	 * name. Null when there is no such image.
	 */
	public Bitmap getImageF(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		String name = IPConstants.getKeySafely(key);
		Bitmap bitmap = BitmapLoader.getImageBitmap(name, mContext);
		if (bitmap == null && !key.equals(name)) {
			bitmap = BitmapLoader.getImageBitmap(key, mContext);
		}
		return bitmap;
	}

	/** True when the setting key names an image that can be loaded. */
	public boolean haveImage(String key) {
		return getImageF(key) != null;
	}

	/** The file name of the images folder, decoded; null when it is not there. */
	public Bitmap getImageFromLocal(String name) {
		byte[] bytes = ImageUtils.getImageFromLocal(mContext, name);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
