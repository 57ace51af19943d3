package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

/**
 * Zoomable photo view (one page of the photo gallery) that loads its picture from a URL through the
 * shared bitmap cache, like NetworkedCacheableImageView.
 */
public class NetworkedCacheablePhotoView extends PhotoView {

	private final BitmapLruCache mCache;
	private NetworkedCacheableImageView.ImageUrlAsyncTask mCurrentTask;

	public NetworkedCacheablePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCache = CacheManager.getBitmapCacheInstance(context);
	}

	/**
	 * Loads url into this view, from the memory cache when it holds it, else in the background.
	 *
	 * @param fullSize true keeps the picture's own density, false decodes it as 240 dpi
	 * @return true when the picture came from the memory cache
	 */
	public boolean loadImage(String url, boolean fullSize, NetworkedCacheableImageView.OnImageLoadedListener listener) {
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
		if (url == null || url.length() == 0) {
			return false;
		}
		NetworkedCacheableImageView.imageLoaded = false;
		if (mCache != null) {
			BitmapDrawable cached = mCache.getFromMemoryCache(url);
			if (cached != null) {
				setImageDrawable(cached);
				NetworkedCacheableImageView.imageLoaded = true;
				return true;
			}
		}
		BitmapFactory.Options options = null;
		if (!fullSize) {
			options = new BitmapFactory.Options();
			options.inDensity = 240;
		}
		mCurrentTask = new NetworkedCacheableImageView.ImageUrlAsyncTask(this, mCache, options, listener);
		mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
		return false;
	}

	/**
	 * Whether a networked picture has been shown since the last photo load started.
	 */
	public static boolean isImageLoaded() {
		return NetworkedCacheableImageView.imageLoaded;
	}
}
