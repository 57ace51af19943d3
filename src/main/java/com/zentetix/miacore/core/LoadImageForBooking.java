/*
 * Background task that fetches a booking item's image for a CircularImageView, using the URL in
 * the view's tag. On the UI thread it sizes the view to the bitmap and colours its border by
 * booking status. doInBackground can read from and fill a shared LruCache. onPostExecute sets the
 * bitmap, resizes the RelativeLayout params and picks the border colour. Status booked and status
 * enqueued read colours from the app settings, with green and a fixed hex colour as defaults, and
 * any other status gets grey.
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

public class LoadImageForBooking extends
        AsyncTask<CircularImageView, Void, Bitmap> implements IView,
        IV2JSONKeys {

    private Context mContext;
    private CircularImageView imageView = null;
    private Bitmap bitmap;
    private BitmapDrawable result;
    private int border = 0;
    /**
     * Starts at -1, and only the fixed-colour constructor sets it. A value of 0 means no colour is
     * applied.
     */
    private int color = -1;
    private String status = "";
    private String url;
    private RelativeLayout.LayoutParams contentParams;
    private boolean isColor = false;
    private LruCache<String, Bitmap> mLruCache;
    private boolean cacheEnabled = false;

    public LoadImageForBooking(Context context) {
        this.mContext = context;
    }

    public LoadImageForBooking(Context context, int border, int color) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.color = color;
        this.isColor = true;
    }

    public LoadImageForBooking(Context context, int border, String status) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.status = status;
        this.isColor = false;
    }

    /**
     * isColor keeps its default of false, so this constructor uses status mode together with the
     * cache.
     */
    public LoadImageForBooking(Context context, int border, String status,
            boolean cache) {
        this.mContext = context;
        this.border = (int) (border * Utils.getDensity(mContext));
        this.status = status;
        this.cacheEnabled = cache;
        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    @Override
    protected Bitmap doInBackground(CircularImageView... view) {
        imageView = view[0];
        // The params are kept only when the view's parent is a RelativeLayout. Otherwise
        // contentParams stays null and the layout steps in onPostExecute are skipped.
        if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            contentParams = (RelativeLayout.LayoutParams) imageView
                    .getLayoutParams();
        }
        try {
            url = (String) imageView.getTag();
            if (cacheEnabled) {
                bitmap = getBitmapFromMemCache(url);
            }
            if (bitmap == null) {
                bitmap = ImageUtils.downloadBitmap(url);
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

        // A null bitmap leaves the view untouched.
        if (bitmap != null) {
            try {

                imageView.setImageBitmap(bitmap);
                // The view becomes a square whose side is the bitmap height, so a 120x80 bitmap
                // gives 80x80 params. contentParams1 is the same object as contentParams, so the
                // changes go straight into it.
                int pixels = bitmap.getHeight();
                if (contentParams != null) {
                    RelativeLayout.LayoutParams contentParams1;
                    contentParams1 = contentParams;
                    contentParams1.width = Math.round(pixels);
                    contentParams1.height = Math.round(pixels);
                    // These rules keep the view vertically centred at the left edge of its parent.
                    contentParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                    contentParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                imageView.setBorderWidth(border);
                // The fixed colour applies only without a status, and a colour of 0 leaves the
                // border colour unchanged.
                if (isColor && Utils.isEmpty(status)) {
                    if (color != 0) {
                        imageView.setBorderColor(color);
                    }
                }

                if (!isColor && Utils.isNotEmpty(status)) {

                    // The status is trimmed and then compared case-sensitively, so Booked falls
                    // through to grey.
                    if (status.trim().equals("booked")) {
                        int bookedcolor;
                        if (IPConstants.app_settings
                                .containsKey("app_std_booking_available_item_color")
                                && IPConstants
                                        .getKeySafely("app_std_booking_available_item_color") != null) {
                            bookedcolor = ColorParser
                                    .parseColor(IPConstants
                                            .getKeySafely("app_std_booking_available_item_color"));
                        } else {
                            bookedcolor = Color.GREEN;
                        }
                        imageView.setBorderColor(bookedcolor);
                    } else if (status.trim().equals("enqueued")) {
                        // The hex default is parsed first and used only when the setting is
                        // missing or null.
                        int colorCode = ColorParser.parseColor("#f09f1f");
                        int queuecolor;
                        if (IPConstants.app_settings
                                .containsKey("app_std_booking_queue_item_color")
                                && IPConstants
                                        .getKeySafely("app_std_booking_queue_item_color") != null) {
                            queuecolor = ColorParser
                                    .parseColor(IPConstants
                                            .getKeySafely("app_std_booking_queue_item_color"));
                        } else {
                            queuecolor = colorCode;
                        }
                        imageView.setBorderColor(queuecolor);
                    } else {
                        imageView.setBorderColor(Color.GRAY);
                    }
                } else if (!isColor) {
                    imageView.setBorderColor(Color.GRAY);
                }
                // The params are applied only if doInBackground captured them.
                if (contentParams != null) {
                    imageView.setLayoutParams(contentParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores only when nothing is cached under that key yet, and skips storing when the key is
     * empty.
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
     * Returns null when the key is empty or the cache has no entry for it.
     */
    public Bitmap getBitmapFromMemCache(String url) {
        String cacheKey = CacheManager.keyBuilder(url);
        if (Utils.isNotEmpty(cacheKey)) {
            return mLruCache.get(cacheKey);
        }
        return null;
    }

}
