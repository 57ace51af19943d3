package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A two-level bitmap cache: decoded bitmaps in memory (an LRU bounded in bytes) and the original
 * image bytes in files of a disk cache folder, one file per URL. Built with {@link Builder}.
 * The disk calls (get on a miss, put) do I/O: run them off the main thread.
 */
public class BitmapLruCache {

	private final Resources mResources;
	private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;
	private final File mDiskCacheLocation;

	private BitmapLruCache(Context context, int memoryMaxSize, File diskCacheLocation) {
		mResources = context.getResources();
		mMemoryCache = memoryMaxSize <= 0 ? null : new LruCache<String, CacheableBitmapDrawable>(memoryMaxSize) {
			@Override
			protected int sizeOf(String key, CacheableBitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				return bitmap == null ? 0 : bitmap.getByteCount();
			}
		};
		mDiskCacheLocation = diskCacheLocation;
		if (mDiskCacheLocation != null && !mDiskCacheLocation.exists()) {
			mDiskCacheLocation.mkdirs();
		}
	}

	/** The memory cache entry for url, or null. */
	public CacheableBitmapDrawable getFromMemoryCache(String url) {
		if (mMemoryCache == null || url == null) {
			return null;
		}
		CacheableBitmapDrawable drawable = mMemoryCache.get(url);
		if (drawable != null && !drawable.isBitmapValid()) {
			mMemoryCache.remove(url);
			return null;
		}
		return drawable;
	}

	/** The memory entry, else the disk entry decoded with options (and kept in memory), else null. */
	public CacheableBitmapDrawable get(String url, BitmapFactory.Options options) {
		CacheableBitmapDrawable drawable = getFromMemoryCache(url);
		if (drawable != null || url == null) {
			return drawable;
		}
		File file = diskFile(url);
		if (file == null || !file.isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			file.delete();
			return null;
		}
		return putInMemory(url, bitmap);
	}

	/**
	 * Stores the image the stream holds under url (the bytes on disk, the bitmap decoded with
	 * options in memory) and returns it; null when the stream holds no decodable image.
	 */
	public CacheableBitmapDrawable put(String url, InputStream inputStream, BitmapFactory.Options options) {
		if (url == null || inputStream == null) {
			return null;
		}
		File file = diskFile(url);
		Bitmap bitmap;
		try {
			if (file != null) {
				File tmp = new File(file.getPath() + ".tmp");
				copy(inputStream, tmp);
				if (!tmp.renameTo(file)) {
					tmp.delete();
					return null;
				}
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if (bitmap == null) {
					file.delete();
				}
			} else {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap == null ? null : putInMemory(url, bitmap);
	}

	/** Drops url from memory and disk. */
	public void remove(String url) {
		if (url == null) {
			return;
		}
		if (mMemoryCache != null) {
			mMemoryCache.remove(url);
		}
		File file = diskFile(url);
		if (file != null) {
			file.delete();
		}
	}

	private CacheableBitmapDrawable putInMemory(String url, Bitmap bitmap) {
		CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(url, mResources, bitmap);
		if (mMemoryCache != null) {
			mMemoryCache.put(url, drawable);
		}
		return drawable;
	}

	private File diskFile(String url) {
		if (mDiskCacheLocation == null) {
			return null;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String name = String.format("%032x", new BigInteger(1, md5.digest(url.getBytes("UTF-8"))));
			return new File(mDiskCacheLocation, name);
		} catch (Exception e) {
			return null;
		}
	}

	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	public static final class Builder {

		private static final float HEAP_RATIO = 1f / 8;

		private final Context mContext;
		private boolean mMemoryCacheEnabled = true;
		private int mMemoryCacheMaxSize = 3 * 1024 * 1024;
		private boolean mDiskCacheEnabled = false;
		private File mDiskCacheLocation;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMemoryCacheEnabled(boolean enabled) {
			mMemoryCacheEnabled = enabled;
			return this;
		}

		public Builder setMemoryCacheMaxSize(int bytes) {
			mMemoryCacheMaxSize = bytes;
			return this;
		}

		/** An eighth of the heap the VM may use. */
		public Builder setMemoryCacheMaxSizeUsingHeapSize() {
			mMemoryCacheMaxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() * HEAP_RATIO);
			return this;
		}

		public Builder setDiskCacheEnabled(boolean enabled) {
			mDiskCacheEnabled = enabled;
			return this;
		}

		public Builder setDiskCacheLocation(File location) {
			mDiskCacheLocation = location;
			return this;
		}

		public BitmapLruCache build() {
			return new BitmapLruCache(mContext, mMemoryCacheEnabled ? mMemoryCacheMaxSize : 0,
					mDiskCacheEnabled ? mDiskCacheLocation : null);
		}
	}
}
