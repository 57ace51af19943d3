/*
 * Shows a bitmap fetched from a URL, serving it from a process-wide LRU memory cache when present
 * and otherwise downloading it on the thread-pool executor. Each view keeps one current
 * ImageUrlAsyncTask and cancels it before starting another load. The task holds the view only
 * weakly and caches what it downloads. Back on the UI thread it sets the bitmap, switches the
 * scale type to FIT_XY and notifies an optional listener. Cache keys come from
 * CacheManager.keyBuilder, and an empty key means the URL is neither read from nor stored in the
 * cache.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentetix.miacore.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Easy utility to load an image asynchonously from an url and by using cache if
 * its enabled.
 */
public class AsyncImageView extends ImageView {
	/**
	 * Static, so all instances share it; each constructor reassigns it from
	 * CacheManager.getLruCacheInstance, and the static cache helpers below read it.
	 */
	private static LruCache<String, Bitmap> mLruCache;
	private Context mContext;
	/**
	 * Task started by the last cache miss, kept so that a later load can cancel it.
	 */
	private ImageUrlAsyncTask mCurrentTask;

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mLruCache = CacheManager.getLruCacheInstance(mContext);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLruCache = CacheManager.getLruCacheInstance(mContext);
	}

	public AsyncImageView(Context context) {
		super(context);
		mContext = context;
		mLruCache = CacheManager.getLruCacheInstance(mContext);
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(Bitmap imageBitmap);
	}

	/**
	 * Loads with no listener and the cache enabled; returns true only when a cached bitmap was
	 * shown at once.
	 */
	public boolean loadImage(String url) {
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
		}
		return loadImage(url, null, true);
	}

	public boolean loadImage(String url, OnImageLoadedListener callback,
			boolean useCache) {
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
		}
		// With useCache false the cache is skipped both here on read and in the task on write.
		Bitmap bitmap = useCache ? getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return true;
		} else {
			// Clears the previous image so it is not shown while the new download runs.
			setImageDrawable(null);
			mCurrentTask = new ImageUrlAsyncTask(this, callback, useCache);
			mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
			return false;
		}
	}

	private static class ImageUrlAsyncTask extends
			android.os.AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak, so a pending download does not keep the view alive; doInBackground skips the
		 * download if the view is already gone.
		 */
		private final WeakReference<ImageView> mImageViewRef;
		private final OnImageLoadedListener mListener;
		private final boolean isCacheEnabled;

		ImageUrlAsyncTask(ImageView imageView, OnImageLoadedListener listener,
				boolean isCacheEnabled) {
			mImageViewRef = new WeakReference<>(imageView);
			mListener = listener;
			this.isCacheEnabled = isCacheEnabled;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				if (mImageViewRef.get() == null)
					return null;
				String url = params[0];
				Bitmap bitmap = ImageUtils.downloadBitmap(url);
				if (bitmap != null && isCacheEnabled) {
					addBitmapToMemoryCache(url, bitmap);
				}
				return bitmap;
			} catch (Exception e) {
				// Any failure yields null, which onPostExecute treats as nothing to show and no
				// callback.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			ImageView imageView = mImageViewRef.get();
			// The listener fires for any non-null bitmap, even when the view itself has been
			// collected.
			if (bitmap != null) {
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ScaleType.FIT_XY);
				}
				if (mListener != null) {
					mListener.onImageLoaded(bitmap);
				}
			}
		}
	}

	private static void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		String key = CacheManager.keyBuilder(url);
		// Stores only when nothing is cached under the key yet, so the first bitmap cached for a
		// URL is kept.
		if (getBitmapFromMemCache(url) == null && Utils.isNotEmpty(key)
				&& bitmap != null) {
			mLruCache.put(key, bitmap);
		}
	}

	private static Bitmap getBitmapFromMemCache(String url) {
		String key = CacheManager.keyBuilder(url);
		if (Utils.isNotEmpty(key)) {
			return mLruCache.get(key);
		}
		return null;
	}

}
