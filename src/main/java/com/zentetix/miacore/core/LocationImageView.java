package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Custom view that will diaply a location image.
 * {@link LazyImageView} will load the resource image
 * asynchronously from url.
 */
public class LocationImageView extends LinearLayout {

	/**
	 * Shared bitmap cache from CacheManager; the same instance is handed to every load task.
	 */
	private final BitmapLruCache mCache;

	/**
	 * Task still in flight for this view. Each loadImage call replaces it and cancels the previous
	 * one.
	 */
	private ImageUrlAsyncTask mCurrentTask;

	/** The location image view */
	private LazyImageView livLocation;

	/** The text view */
	private TextView tvLocation;

	/** The parent application context */
	private static Context mContext;

	/**
	 * Listener that can be used to be notified when a location image has been loaded.
	 */
	public interface OnImageLoadedListener {

		/**
		 * Called when location image has been loaded.
		 *
		 * @param drawable The loaded {@link BitmapDrawable}.
		 */
		void onImageLoaded(BitmapDrawable drawable);
	}

	/**
	 * Loads an image from a URL in the background.
	 *
	 */
	private static class ImageUrlAsyncTask extends android.os.AsyncTask<String, Void, BitmapDrawable>{

		/** The cache. */
		private final BitmapLruCache mCache;

		/** The image view reference. */
		private final WeakReference<ImageView> mImageViewRef;

		/** The listener. */
		private final OnImageLoadedListener mListener;

		/** The decode opts. */
		private final BitmapFactory.Options mDecodeOpts;

		/** The is cache enable. */
		private final boolean isCacheEnable;

		/**
		 * Instantiates a new image url async task.
		 *
		 * @param imageView the target image view
		 * @param cache the bitmap cache
		 * @param decodeOpts the image decode settings
		 * @param listener the listener
		 * @param isCacheEnable whether bitmap caching is enable
		 */
		ImageUrlAsyncTask(final ImageView imageView, final BitmapLruCache cache, final BitmapFactory.Options decodeOpts, final OnImageLoadedListener listener, final boolean isCacheEnable) {
			mCache = cache;
			// Held weakly so a pending download does not keep a detached view alive.
			mImageViewRef = new WeakReference<ImageView>(imageView);
			mListener = listener;
			mDecodeOpts = decodeOpts;
			this.isCacheEnable = isCacheEnable;
		}

		@Override
		protected BitmapDrawable doInBackground(final String... imageUrls) {
			try{
			// weak ref to avoid memory leaks
			final ImageView imageView = mImageViewRef.get();
			if(imageView == null) {
				return null;
			}

			// Only the first URL is used; any further arguments are ignored.
			final String urlString = imageUrls[0];
			BitmapDrawable resultDrawable = null;

			// The cache is tried first with the same decode options that a fresh download would
			// use.
			if(isCacheEnable) {
				resultDrawable = mCache.get(urlString, mDecodeOpts);
			}


			if(resultDrawable == null){
				// we'll need to build the drawable
				if(isCacheEnable) {
					final HTTPConnection client = new HTTPConnection();
					final InputStream inpstream = client.doGet(urlString).getInputStream();
					// With caching on, the response stream is passed to the cache, which stores it
					// and returns the drawable.
					resultDrawable = mCache.put(urlString, inpstream, mDecodeOpts);
				} else {
					// Without caching, the bitmap is downloaded directly and wrapped using the
					// resources of the static mContext.
					resultDrawable = new BitmapDrawable(mContext.getApplicationContext().getResources(), ImageUtils.downloadBitmap(urlString));
				}
			}

			return resultDrawable;
			}catch (Exception e) {
				// Any exception ends as null, so the view keeps its cleared state and the listener
				// is not called.
				return null;
			}
		}

		@Override
		protected void onPostExecute(final BitmapDrawable result) {
			super.onPostExecute(result);

			final ImageView imageView = mImageViewRef.get();

			if(result != null) {
				// The view may have been collected meanwhile; the listener is still notified with
				// the result.
				if(imageView != null) {
					imageView.setImageDrawable(result);
				}
				if(mListener != null) {
					mListener.onImageLoaded(result);
				}
			}
		}
	}

	/**
	 * Instantiates a new location image view.
	 *
	 * @param context
	 * @param attrs
	 */
	public LocationImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// mContext is static, so the most recently constructed view sets the context used by every
		// task.
		mContext = context.getApplicationContext();
		LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);

		mCache = CacheManager.getBitmapCacheInstance(mContext);

		findViewsById();
	}

	/**
	 * Instantiates a new location image view.
	 *
	 * @param context
	 */
	public LocationImageView(final Context context) {
		super(context);
		mContext = context.getApplicationContext();
		LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);

		mCache = CacheManager.getBitmapCacheInstance(mContext);

		findViewsById();
	}

	/**
	 * Find views by id.
	 */
	private void findViewsById() {
		livLocation = (LazyImageView) findViewById(R.id.livLcoation);
		tvLocation = (TextView) findViewById(R.id.tvLocation);

		// Convert location text typeface from app settings if available
		if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_font")) {
			Typeface typeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_location_image_view_location_text_font"));
			tvLocation.setTypeface(typeface);
		}

		// Convert location text size from app settings if available
		if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_size")) {
			// Float.valueOf throws on a non-numeric setting, and the exception leaves the
			// constructor. The value is applied in sp.
			Float textSize = Float.valueOf(IPConstants.getKeySafely("app_std_location_image_view_location_text_size"));
			tvLocation.setTextSize(textSize);
		}

		// Convert location text color from app settings if available
		if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_color")) {
			tvLocation.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_image_view_location_text_color")));
		}
	}

	/**
	 * Sets the location name.
	 *
	 * @param locationName
	 */
	public void setLocationName(final String locationName) {
		// A null or empty name leaves the previous text in place.
		if (Utils.isNotEmpty(locationName)) {
			tvLocation.setText(locationName);
		}
	}

	/**
	 * Asynchronously loads the given image URL into this view. Any previous
	 * load task of this view will be cancelled.
	 *
	 * @param url the url location of the image to be loaded
	 * @param isSpecialScale whether a special scale should be applied to the loaded image
	 * @param listener the optional listener to be notified when the image has loaded
	 * @param isCacheEnable whether bitmap caching is enable
	 * @returns `true` if the image was found in the cache, `false` indicates that the image
	 * must be loaded from its URL location asynchronously
	 */
	@SuppressLint("InlinedApi")
	public boolean loadImage(final String url, final boolean isSpecialScale, final OnImageLoadedListener listener, final boolean isCacheEnable) {
		if (mCurrentTask != null) {
			// Cancelling with interrupt stops a slower earlier load from overwriting the new
			// image, because a cancelled task skips onPostExecute.
			mCurrentTask.cancel(true);
		}


		BitmapDrawable bmpDrawable = null;

		if(isCacheEnable) {
			// Only the memory layer is checked on the calling thread; the fuller cache lookup runs
			// in the task.
			bmpDrawable = mCache.getFromMemoryCache(url);
		}


		if(bmpDrawable != null){
			livLocation.setImageDrawable(bmpDrawable);
			// On a memory hit the listener is not called; it fires only for asynchronous loads.
			return true;
		} else {
			// Cleared so the old image is not shown while the new one loads.
			livLocation.setImageDrawable(null);
		}


		BitmapFactory.Options decodeOpts = null;
		if(!isSpecialScale) {
			decodeOpts = new BitmapFactory.Options();
			// Without special scaling, sources are decoded as 320 dpi. With isSpecialScale, null
			// options are passed through instead.
			decodeOpts.inDensity = 320;
		}
		mCurrentTask = new ImageUrlAsyncTask(livLocation, mCache, decodeOpts, listener, isCacheEnable);

		// The thread pool lets several views load in parallel instead of queuing on the default
		// serial executor.
		mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);

		return false;
	}

}
