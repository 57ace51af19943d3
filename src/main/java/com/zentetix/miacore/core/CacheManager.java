/*
 * Holds two lazily built, process-wide bitmap caches and reads app settings from the SQLite table
 * app_settings. The instance getters store the application context in a static field that the
 * settings readers also use, so one getter must run before getSettings or getImageSettings. Memory
 * cache keys go through keyBuilder, which ties them to the userid setting and the database
 * version. Image settings are stored once per screen density and are reduced to one value per base
 * key for the device's density.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public final class CacheManager {	

	private static Context 				mContext;    
	private static BitmapLruCache 		mCache;
    private static LruCache<String, Bitmap> mLruCache;

    /**
     * The first call creates the cache and stores the application context; later calls return the
     * same cache and ignore their context.
     */
    public static BitmapLruCache getBitmapCacheInstance(Context context) {
    	if (mCache == null) {
    		mContext = context.getApplicationContext();
    		initBitmapCache();
    	}
    	return mCache;
    }
    
    public static LruCache getLruCacheInstance(Context context) {
    	if (mLruCache == null) {
    		mContext = context.getApplicationContext();
    		initLruCache();
    	}
    	return mLruCache;
    }
    
    /**
     * The memory part is sized from the heap, and the disk part lives in the image cache directory
     * from PathManager.
     */
    private static void initBitmapCache() {
    	String cacheLocationPath = PathManager.getInstance(mContext).getImgCacheDir();

       	File cacheLocation = new File(cacheLocationPath);
    	BitmapLruCache.Builder builder = new BitmapLruCache.Builder(mContext);
    	builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
    	builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);
    	CacheManager.mCache = builder.build();
    }
    
    private static void initLruCache() {    	
        // maxMemory is in bytes, so both the budget and sizeOf are in KB: a 64 MB heap gives 65536
        // KB and a cache of 8192 KB.
        int appMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = appMemory / 8;
    	mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
            	// The size counted is the decoded pixel size in KB, matching the real memory use.
            	// Under 1 KB rounds to 0.
	            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }
    
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    	String cacheKey = keyBuilder(key);
        // The lookup takes the raw key because getBitmapFromMemCache builds the cache key itself,
        // and an existing entry is never replaced. Nothing is stored until getLruCacheInstance has
        // created the cache.
        if (getBitmapFromMemCache(key) == null) {
        	if (Utils.isNotEmpty(cacheKey) && bitmap != null) {
	            if (mLruCache != null) {
	                mLruCache.put(cacheKey, bitmap);
	            }
        	}
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
    	key = keyBuilder(key);
    	Bitmap bitmap = null;
    	if (Utils.isNotEmpty(key)) {
    		if (mLruCache != null) {
    	        bitmap = mLruCache.get(key);
    		}
    	}       
        return bitmap;
    }
    
    public static String keyBuilder(String key) {    	
    	// With a user id, key img and user 123 become img_321_ followed by DATABASE_VERSION before
    	// hashing, so another user or database version gets different keys. Without settings, a
    	// user id or a key, the key is hashed as given.
    	if (IPConstants.app_settings != null) {
	    	String userId = IPConstants.getKeySafely("userid");	    	
	    	if (Utils.isNotEmpty(userId) && Utils.isNotEmpty(key)) {
					key = key+ "_"+ TextUtils.getReverse(userId, 0, userId.length())
								+ "_"+ SQLiteHelper.DATABASE_VERSION; 
	    	}
    	}
    	return Md5Encoder.encode(key);
    }

    /** Reads all settings straight from the SQLite db, image settings included */
	public static ArrayList<Hashtable<String, String>> getSettings() {

		// Only non-image rows are read here; the image rows come from getImageSettings and are
		// appended after them.
		String query		= "select key,value,type from app_settings where key is not null and key != '' and " +
				"value is not null and value != '' and type <> 'image'";
		Cursor cursor 	    = SQLiteHelper.getInstance(mContext).executeSimpleQuery(query);
		// On an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped.
		cursor.moveToFirst();
		ArrayList<Hashtable<String, String>> settings = new ArrayList<Hashtable<String, String>>();
		while (!cursor.isAfterLast()) {
			// Each row becomes a table with key, value and type entries, the same shape that
			// getImageSettings returns.
			String key = cursor.getString(0); // index starts a 0
			String value = cursor.getString(1);
			String type = cursor.getString(2);
			Hashtable<String, String> item = new Hashtable<String, String>();
			item.put("value", value);
			item.put("type", type);
			item.put("key", key);
			settings.add(item);
			cursor.moveToNext();
		}
		try { cursor.close(); } catch (Exception e) {e.printStackTrace();}
		
		ArrayList<Hashtable<String, String>> imageSettings = getImageSettings();
		if (imageSettings != null && imageSettings.size() > 0) {
			for (Hashtable<String, String> value : imageSettings) {
				settings.add(value);
			}
		}		
		return settings;
	}
	
	/** deliver all image settings according to the screen density of the device */
	public static ArrayList<Hashtable<String, String>> getImageSettings() {

		ArrayList<Hashtable<String, String>> settings = new ArrayList<Hashtable<String, String>>();
		Hashtable<String, String> item		 = null;
		HashMap<String, String> keyMap		 = new HashMap<String, String>();
		Hashtable<String, String> xxdpiImages= new Hashtable<String, String>();
		Hashtable<String, String> xdpiImages = new Hashtable<String, String>();
		Hashtable<String, String> hdpiImages = new Hashtable<String, String>();
		Hashtable<String, String> mdpiImages = new Hashtable<String, String>();
		Hashtable<String, String> ldpiImages = new Hashtable<String, String>();		

		String densityString = Utils.getDensityName(mContext);
		String query  = "select key,value,type from app_settings where key is not null and key != '' and " +
				"value is not null and value != '' and type = 'image' and content is not null";
		Cursor cursor = SQLiteHelper.getInstance(mContext).executeSimpleQuery(query);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			String key = cursor.getString(0); // index starts a 0
			String value = cursor.getString(1);
			
			// Each matching suffix is cut off, so logo_hdpi is stored as logo in the hdpi table,
			// and keyMap collects the base names. Rows whose key has none of the five suffixes are
			// dropped.
			if (key.endsWith("_ldpi")) {
				key = (key.split("_ldpi"))[0];				
				ldpiImages.put(key, value);
				keyMap.put(key, key);
			}
			if (key.endsWith("_mdpi")) {
				key = (key.split("_mdpi"))[0];				
				mdpiImages.put(key, value);
				keyMap.put(key, key);
			}
			if (key.endsWith("_hdpi")) {
				key = (key.split("_hdpi"))[0];				
				hdpiImages.put(key, value);
				keyMap.put(key, key);
			}
			if (key.endsWith("_xdpi")) {
				key = (key.split("_xdpi"))[0];
				xdpiImages.put(key, value);
				keyMap.put(key, key);
			}
			if (key.endsWith("_xxdpi")) {
				key = (key.split("_xxdpi"))[0];
				xxdpiImages.put(key, value);
				keyMap.put(key, key);
			}
			cursor.moveToNext();
		}
		try { cursor.close(); } catch (Exception e) {}

		/* Now set for each image the correct path for the actual screen density */
		for (String key : keyMap.keySet()) {			

			item = new Hashtable<String, String>(); 
			String value = getImageValue(key, densityString, xxdpiImages, xdpiImages, 
					hdpiImages, mdpiImages, ldpiImages);

			item.put("key", 	key);
			item.put("value", 	value);
			item.put("type", 	"image");
			settings.add(item);			
		}
		return settings;
	}
	
	/** fetch density specific value or if not available the proper value */
	private static String getImageValue(String key, String densityString, Hashtable<String, String> xxDpi,
			Hashtable<String, String> xDpi,Hashtable<String, String> hDpi, Hashtable<String, String> mDpi, 
			Hashtable<String, String> lDpi) {

		String value = "";
		// Only the table matching the device density name is read; an unknown name leaves the
		// value empty and goes straight to the fallback.
		if(densityString.compareToIgnoreCase("xxdpi")==0) {
			value = xxDpi.get(key);
		}
		if(densityString.compareToIgnoreCase("xdpi")==0) {
			value = xDpi.get(key);
		}
		if(densityString.compareToIgnoreCase("hdpi")==0) {
			value = hDpi.get(key);
		}
		if (densityString.compareToIgnoreCase("mdpi") == 0) {
			value = mDpi.get(key);
		}
		if (densityString.compareToIgnoreCase("ldpi") == 0) {
			value = lDpi.get(key);
		}
		// An empty or missing density value falls back. For example, an xdpi device with logo only
		// in hdpi and ldpi gets the hdpi value.
		if (value == null || value.length() == 0) {
			value = getImageValueRecursivly(key, densityString, xxDpi, xDpi, 
					hDpi, mDpi, lDpi);
		}
		return value;
	}
	
	/**
	 * Fallback: the first non-empty value from the highest density down
	 * (xxdpi, xdpi, hdpi, mdpi), otherwise the ldpi value.
	 */
	private static String getImageValueRecursivly(String key, String densityString, Hashtable<String, String> xxDpi,
			Hashtable<String, String> xDpi,Hashtable<String, String> hDpi, Hashtable<String, String> mDpi, 
			Hashtable<String, String> lDpi) {

		String value	= "";
		String xxdpi	= xxDpi.get(key);
		
		if(xxdpi!=null&&xxdpi.length()>0){
			value=xxdpi;
		}
		if(xxdpi ==null || xxdpi.length() == 0) {
			String xdpi	= xDpi.get(key);
			if(xdpi!=null&&xdpi.length()>0){
				value=xdpi;
			}
			if(xdpi ==null || xdpi.length() == 0) {
				String hdpi	= hDpi.get(key);
				if(hdpi!=null&&hdpi.length()>0) {
					value=hdpi;
				}
				if(hdpi ==null || hdpi.length() == 0) {
					String mdpi	= mDpi.get(key);
					if(mdpi!=null&&mdpi.length()>0){
						value=mdpi;
					}
					if(mdpi ==null || mdpi.length() == 0) {
						String ldpi	= lDpi.get(key);					
						value= ldpi;					
					}
				}
			}
		}
		return value;
	}
	
}
