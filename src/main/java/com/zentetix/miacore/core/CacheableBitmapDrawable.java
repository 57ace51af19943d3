package com.zentetix.miacore.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap held by BitmapLruCache, with the URL (cache key) it was stored under. */
public class CacheableBitmapDrawable extends BitmapDrawable {

	private final String mUrl;

	public CacheableBitmapDrawable(String url, Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	/** False once the bitmap has been recycled. */
	public boolean isBitmapValid() {
		return getBitmap() != null && !getBitmap().isRecycled();
	}
}
