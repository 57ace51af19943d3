package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

/**
 * Image view that loads its picture from a URL. A picture already in the memory cache is shown at
 * once; otherwise it is fetched in the background, put in the shared bitmap cache (when caching is
 * on) and shown when it arrives. A new load cancels the one still running for the same view.
 */
public class NetworkedCacheableImageView extends CacheableImageView {

	/**
	 * Shared by every networked image and photo view: true once a networked picture has been shown
	 * since the last photo load started.
	 */
	static volatile boolean imageLoaded = false;

	private final BitmapLruCache mCache;
	private ImageUrlAsyncTask mCurrentTask;

	public interface OnImageLoadedListener {
		void onImageLoaded(BitmapDrawable result);
	}

	public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCache = CacheManager.getBitmapCacheInstance(context);
	}

	/**
	 * Loads url into this view.
	 *
	 * @param url the picture to show; null or empty loads nothing
	 * @param fullSize true keeps the picture's own density, false decodes it as 240 dpi
	 * @param listener told when a background load has set the picture (may be null)
	 * @param cacheEnabled whether the shared bitmap cache is read and filled
	 * @return true when the picture came from the memory cache
	 */
	public boolean loadImage(String url, boolean fullSize, OnImageLoadedListener listener, boolean cacheEnabled) {
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
		if (url == null || url.length() == 0) {
			return false;
		}
		if (cacheEnabled && mCache != null) {
			BitmapDrawable cached = mCache.getFromMemoryCache(url);
			if (cached != null) {
				setImageDrawable(cached);
				return true;
			}
		}
		BitmapFactory.Options options = null;
		if (!fullSize) {
			options = new BitmapFactory.Options();
			options.inDensity = 240;
		}
		mCurrentTask = new ImageUrlAsyncTask(this, cacheEnabled ? mCache : null, options, listener);
		mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
		return false;
	}

	/**
	 * Fetches one URL into an ImageView held weakly, so a pending download keeps no detached view
	 * alive. With a cache the stream is stored in it; without one the bitmap is decoded directly.
	 */
	static class ImageUrlAsyncTask extends android.os.AsyncTask<String, Void, BitmapDrawable> {

		private final WeakReference<ImageView> mImageViewRef;
		private final BitmapLruCache mCache;
		private final BitmapFactory.Options mDecodeOpts;
		private final OnImageLoadedListener mListener;

		ImageUrlAsyncTask(ImageView imageView, BitmapLruCache cache, BitmapFactory.Options decodeOpts, OnImageLoadedListener listener) {
			mImageViewRef = new WeakReference<ImageView>(imageView);
			mCache = cache;
			mDecodeOpts = decodeOpts;
			mListener = listener;
		}

		@Override
		protected BitmapDrawable doInBackground(String... urls) {
			ImageView imageView = mImageViewRef.get();
			if (imageView == null) {
				return null;
			}
			String url = urls[0];
			InputStream in = null;
			try {
				if (mCache != null) {
					BitmapDrawable cached = mCache.get(url, mDecodeOpts);
					if (cached != null) {
						return cached;
					}
				}
				in = new HTTPConnection().doGet(url).getInputStream();
				if (in == null || isCancelled()) {
					return null;
				}
				if (mCache != null) {
					return mCache.put(url, in, mDecodeOpts);
				}
				return new BitmapDrawable(imageView.getResources(), BitmapFactory.decodeStream(in, null, mDecodeOpts));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			if (result == null || result.getBitmap() == null) {
				return;
			}
			ImageView imageView = mImageViewRef.get();
			if (imageView != null) {
				imageView.setImageDrawable(result);
			}
			imageLoaded = true;
			if (mListener != null) {
				mListener.onImageLoaded(result);
			}
		}
	}
}
