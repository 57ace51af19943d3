/*
 * An image view that loads pictures from a URL with Glide and takes a bitmap cache from
 * CacheManager when it is constructed. Every loadImage overload ends in the four-argument form,
 * which hands the URL to Glide. The placeholder path and the loaded flag are static, so one value
 * is shared by every instance.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class LazyImageView extends AppCompatImageView {
	private Context mContext;
	protected final BitmapLruCache mCache;
	public static String placeHolderPath = "";
	private static boolean isImageLoaded = false;

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mCache = CacheManager.getBitmapCacheInstance(this.mContext);
	}

	public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.mCache = CacheManager.getBitmapCacheInstance(this.mContext);
	}

	public LazyImageView(Context context) {
		super(context);
		this.mContext = context;
		this.mCache = CacheManager.getBitmapCacheInstance(this.mContext);
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(BitmapDrawable bitmapDrawable);
	}

	public boolean loadImage(boolean useFade) {
		// Uses the view's tag as the URL. A view without a tag throws NullPointerException on
		// toString.
		return loadImage(this.getTag().toString(), false, null, useFade);
	}

	public boolean loadImage(String url, boolean useFade) {
		return loadImage(url, false, null, useFade);
	}

	public boolean loadImage(String url, boolean useFade, String placeHolder) {
		// Writes the static path, so the new value applies to every LazyImageView, not only this
		// one.
		placeHolderPath = placeHolder;
		return loadImage(url, false, null, useFade);
	}

	public boolean loadImage(String url, boolean isVideoFile, OnImageLoadedListener listener,
			boolean useFade) {
		// into(this) replaces what the view shows once Glide has the image. The call returns
		// before the fetch finishes, so true only means the request was started.
		Glide.with(getContext()).load(url).into(this);

		return true;
	}

	public static boolean isImageLoaded() {
		return isImageLoaded;
	}

	/**
	 * The flag is static, so every view reads the same value.
	 */
	public static void setImageLoaded(boolean isImage) {
		LazyImageView.isImageLoaded = isImage;
	}

	private static void Log(String msg) {
		Logger.onChannel(Channel.DEBUG, msg);
	}

}
