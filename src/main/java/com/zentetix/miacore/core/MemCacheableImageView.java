package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

public class MemCacheableImageView extends CacheableImageView {
	
	private final BitmapLruCache mCache;
	private ImageUriAsyncTask mCurrentTask;
	private static Context mContext;
	
	public interface OnImageLoadedListener {
		void onImageLoaded(CacheableBitmapDrawable result);
	}

	public MemCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
		mCache = CacheManager.getBitmapCacheInstance(mContext);
	}
	
	/**
	 * Removes the given entry from the image cache
	 */
	public void clearCache(String imageURL){
		mCache.remove(imageURL);
	}
	
	/**
	 * Begins loading the image from the given url into this ImageView.
	 * If present in the memory cache the image will be loaded from there, otherwise
	 * an asynchronous task is created to load the image in the background.
	 * Any running load task of this ImageView is cancelled first.
	 * 
	 * @param url The url of the image to be loaded into this view
	 * @param keepOriginalSize Whether or not to keep the original density of the bitmap
	 * @param listener Optional OnImageLoadedListener to be notified when image is loaded
	 * @return True if image was loaded from cache, False otherwise
	 */
	public boolean loadImage(String url, boolean keepOriginalSize, OnImageLoadedListener listener) {
		
		if(!(url == null || url.length() == 0)){
			if(mCurrentTask != null) {
				mCurrentTask.cancel(true);
			}
			
			String key = CacheManager.keyBuilder(url);
			
			CacheableBitmapDrawable wrapper = mCache.getFromMemoryCache(key);
			if(wrapper != null) {
				// The cache has it, so just display it
				setImageDrawable(wrapper);
				return true;
			}else {
				BitmapFactory.Options options = null;
				if (!keepOriginalSize) {
					options = new BitmapFactory.Options();
					options.inDensity = 240;
				}
				
				mCurrentTask = new ImageUriAsyncTask(this, mCache, options, listener);
				mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * ASync Task for loading the images
	 *
	 */
	private static class ImageUriAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
		
		private final BitmapLruCache mCache;
		private final WeakReference<ImageView> mImageViewRef;
		private final SQLiteHelper mDatabaseHelper;
		private final OnImageLoadedListener mListener;
		private final BitmapFactory.Options mDecodeOpts;

		ImageUriAsyncTask(ImageView iv, BitmapLruCache mCache, BitmapFactory.Options decodeOpts, OnImageLoadedListener listener) {
			this.mCache = mCache;
			mImageViewRef = new WeakReference<ImageView>(iv);
			mDatabaseHelper = SQLiteHelper.getInstance(mContext);
			mListener = listener;
			mDecodeOpts = decodeOpts;
		}
		
		@Override
		protected CacheableBitmapDrawable doInBackground(String... args){
			
			CacheableBitmapDrawable wrapper = null;
			try{
				if (mImageViewRef.get() == null) return null;
				String url = args[0];
				String key = CacheManager.keyBuilder(url);
				
				wrapper = mCache.get(key, mDecodeOpts);
				// Not in the cache: load it from local storage or the database
				if (wrapper == null) {
					byte[] buffer =  ImageUtils.getImageFromLocal(mContext, url);
					if (buffer == null) buffer =  ImageUtils.getImageFromDB(mDatabaseHelper, url);
					if (buffer != null) {
						
						ByteArrayInputStream is = new ByteArrayInputStream(buffer);
						wrapper = mCache.put(key, is, mDecodeOpts);						
						}
					}
					//special case: make sure the main background is cached too
					if(url.contains("app_std_splash_bg") || url.contains("app_bg") || url.contains("main_bg") || wrapper == null){
						try{
							String bgUrl = IPConstants.getKeySafely("main_bg");
							String bgKey = CacheManager.keyBuilder(bgUrl);
							CacheableBitmapDrawable wrapperBg = mCache.get(bgKey, mDecodeOpts);
							if(wrapperBg == null){
								byte[] buffer2 =  ImageUtils.getImageFromLocal(mContext, bgUrl);
								if (buffer2 == null) buffer2 =  ImageUtils.getImageFromDB(mDatabaseHelper, bgUrl);
								if (buffer2 != null){
									ByteArrayInputStream is2 = new ByteArrayInputStream(buffer2);
									mCache.put(bgKey, is2, mDecodeOpts);
								}
							}
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				
			}  catch (Exception e){
				e.printStackTrace();
				wrapper = null;
			}
			return wrapper;
		}
		
		@Override
		protected void onPostExecute(CacheableBitmapDrawable wrapper) {
			super.onPostExecute(wrapper);
			
			if (wrapper != null) {
				ImageView iv = mImageViewRef.get();
				if (iv != null) {
					// Set it in the ImageView that this was
			        // intended for
					
					iv.setImageDrawable(wrapper);
				}
				
				//call listener if exists
				if (mListener != null) {
					mListener.onImageLoaded(wrapper);
				}
			}
		}

	}
	
}
