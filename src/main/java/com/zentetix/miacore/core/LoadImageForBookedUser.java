/*
 * Background task that fetches a user's photo for a CircularImageView, taking the URL from the
 * view's tag. On the UI thread it scales the photo to fit inside a border and colours that border.
 * doInBackground checks an optional shared LruCache, downloads on a miss and stores the result.
 * onPostExecute applies the bitmap, the border width, a centring rule and the colour. The colour
 * comes either from a fixed value given at construction or from a status string, where f (or a URL
 * containing female) and m pick colours from the app settings, with magenta and blue as defaults.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

public class LoadImageForBookedUser extends
        AsyncTask<CircularImageView, Void, Bitmap> implements IView,
        IV2JSONKeys {

    private Context mContext;
    private CircularImageView imageView = null;
    private Bitmap bitmap;
    private BitmapDrawable result;
    /**
     * Border width in pixels, already scaled by screen density.
     */
    private int border = 0;
    private int color = 0;
    private String status = "";
    private String url;
    private RelativeLayout.LayoutParams contentParams;
    private boolean isColor = false;
    private LruCache<String, Bitmap> mLruCache;
    private boolean cacheEnabled = false;
    private boolean faceBook = false;

    public LoadImageForBookedUser(Context context) {
        this.mContext = context;
    }

    /**
     * Chooses fixed-colour mode. A border of 3 on a screen of density 1.5 gives 4.5, truncated to
     * 4 px.
     */
    public LoadImageForBookedUser(Context context, int border, int color) {
        this.mContext = context;
        // The border is multiplied by the density and the product is truncated to int.
        this.border = (int) (border * Utils.getDensity(mContext));
        this.color = color;
        this.isColor = true;
    }

    public LoadImageForBookedUser(Context context, int border, String status) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.status = status;
        this.isColor = false;
    }

    /**
     * Only the cache constructors fetch the LruCache. With the others, mLruCache stays null and
     * cacheEnabled stays false, so doInBackground never reaches the cache methods.
     */
    public LoadImageForBookedUser(Context context, int border, String status,
            boolean cache) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.status = status;
        this.isColor = false;
        this.cacheEnabled = cache;
        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    /**
     * Same as the cache constructor, plus the flag that sends downloads through
     * downloadBitmapForFb.
     */
    public LoadImageForBookedUser(Context context, int border, String status,
            boolean cache, boolean isFb) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.status = status;
        this.isColor = false;
        this.cacheEnabled = cache;
        this.faceBook = isFb;

        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    @Override
    protected Bitmap doInBackground(CircularImageView... view) {
        // Only the first view is used. The layout params are cast outside the try block, so the
        // view must sit in a RelativeLayout.
        imageView = view[0];
        contentParams = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        try {
            // The tag must hold the URL string. An exception during lookup or download is printed,
            // and the bitmap stays null.
            url = (String) imageView.getTag();
            if (cacheEnabled) {
                bitmap = getBitmapFromMemCache(url);
            }
            // A cache hit skips the download. On a miss, a successful download is stored under the
            // key built from the URL.
            if (bitmap == null) {
                if (faceBook) {
                    bitmap = ImageUtils.downloadBitmapForFb(url);
                } else {
                    bitmap = ImageUtils.downloadBitmap(url);
                }
                if (cacheEnabled && bitmap != null) {
                    addBitmapToMemoryCache(url, bitmap);
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A null bitmap, which is what a failed download gives, leaves the image as it was and
        // only clears the background.
        if (bitmap != null) {
            try {

                // The target size is the view size minus the border on both sides. A 100 px view
                // with a 4 px border gives 92x92. Before layout the width is 0, so the bitmap is
                // used unscaled.
                int targetWidth = Math.round(imageView.getWidth()) - (2 * border);
                int targetHeight = Math.round(imageView.getHeight()) - (2 * border);
                Bitmap scaledBitmap = (targetWidth > 0 && targetHeight > 0)
                        ? Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                        : bitmap;

                imageView.setImageBitmap(scaledBitmap);
                // The width is in pixels. The centring rule is added to the captured params, which
                // are applied through setLayoutParams at the end.
                imageView.setBorderWidth(border);
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                // The fixed colour applies only when no status was given. A colour of 0 keeps the
                // view's current border colour.
                if (isColor && Utils.isEmpty(status)) {
                    if (color != 0) {
                        imageView.setBorderColor(color);
                    }
                }

                // The female branch is taken for status f (case and surrounding spaces ignored) or
                // for any URL containing female, even when the status is m.
                if (!isColor && Utils.isNotEmpty(status)) {
                    if (status.trim().equalsIgnoreCase("f")
                            || url.contains("female")) {
                        int femalecolor;
                        // The key must be present and its value non-null before the setting is
                        // parsed; otherwise the default colour is used.
                        if (IPConstants.app_settings
                                .containsKey("app_std_booked_female_user_color")
                                && IPConstants
                                        .getKeySafely("app_std_booked_female_user_color") != null) {
                            femalecolor = ColorParser
                                    .parseColor(IPConstants
                                            .getKeySafely("app_std_booked_female_user_color"));
                        } else {
                            femalecolor = Color.MAGENTA;
                        }
                        imageView.setBorderColor(femalecolor);
                    } else if (status.trim().regionMatches(true, 0, "m", 0, 1)) {
                        int malecolor;
                        if (IPConstants.app_settings
                                .containsKey("app_std_booked_male_user_color")
                                && IPConstants
                                        .getKeySafely("app_std_booked_male_user_color") != null) {
                            malecolor = ColorParser
                                    .parseColor(IPConstants
                                            .getKeySafely("app_std_booked_male_user_color"));
                        } else {
                            malecolor = Color.BLUE;
                        }
                        imageView.setBorderColor(malecolor);
                    } else {
                        imageView.setBorderColor(Color.TRANSPARENT);
                    }
                } else if (!isColor) {
                    // In status mode with no status the border is grey. Fixed-colour mode sets no
                    // further colour here.
                    imageView.setBorderColor(Color.GRAY);
                }
                imageView.setLayoutParams(contentParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Stores only when nothing is cached under that key yet, so an existing bitmap for the URL is
     * never replaced. An empty key skips storing.
     */
    public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        String cacheKey = CacheManager.keyBuilder(url);

        if (getBitmapFromMemCache(url) == null) {
            if (Utils.isNotEmpty(cacheKey) && bitmap != null) {
                mLruCache.put(cacheKey, bitmap);
            }
        }

    }

    /**
     * Returns null when the key built from the URL is empty or when the cache has no entry for it.
     */
    public Bitmap getBitmapFromMemCache(String url) {
        String cacheKey = CacheManager.keyBuilder(url);
        if (Utils.isNotEmpty(cacheKey)) {
            return mLruCache.get(cacheKey);
        }
        return null;
    }

}
