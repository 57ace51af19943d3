/*
 * Image view that fills itself either from an image URL looked up by key in
 * IPConstants.app_settings, loaded through BitmapLoader, or from an Iconify font icon.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

public class AwesomeImageView extends ImageView {

	protected final Context mContext;

	public AwesomeImageView(Context context) {
		super(context);
		mContext=context;
		init();
	}

	public AwesomeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
		init();
	}

	public AwesomeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		init();
	}
	
	/**
	 * Empty hook called by each constructor after mContext is set.
	 */
	private void init(){
	
	}
	

	/**
	 * Load any image specified by key.
	 * @param imageKey : key to load
	 * @return false if it cannot load image.
	 */
	public boolean setImageByKey(String imageKey) {
		if (Utils.isNotEmpty(imageKey)) {
			try {
				// The key must be present in app_settings; the URL is then read through
				// getKeySafely and must be non-empty.
				if (IPConstants.app_settings.containsKey(imageKey)) {
					String logoUrl = IPConstants.getKeySafely(imageKey);
					Logger.onChannel(Channel.DEBUG, "# TRYING TO LOAD IMAGE FROM : "+logoUrl);
					if (Utils.isNotEmpty(logoUrl)) {
						// The image is fetched on the calling thread; the cast throws for a
						// drawable that is not a BitmapDrawable, and that, like any exception, is
						// printed and gives false.
						Drawable d = BitmapLoader.getImage(logoUrl, mContext);
						BitmapDrawable bd = (BitmapDrawable) d;
						if (bd != null) {
							setImageDrawable(bd);
							return true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
     * Converts this view to an Awesome Font Icon
     *
     * @param value Icon String value.
     */
    public void setAwesomeFontIcon(Iconify.IconValue value) {
        // Replaces any earlier image; getContext() returns the same context that is stored in
        // mContext.
        setImageDrawable(new IconDrawable(getContext(), value));
    }
}
