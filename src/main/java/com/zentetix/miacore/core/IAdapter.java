package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** A list adapter of the legacy screens: row holders and the settings images of rows. */
public interface IAdapter {

	void init();

	/** Fills holder with the views of viewItem and returns it. */
	Object resolveLayoutItems(Object holder, View viewItem);

	/** The image stored in the settings db under imageName, scaled by scale when scale > 0. */
	Bitmap getBitmapFormDB(String imageName, float scale);

	/** The image the setting key names, cached in memory. */
	BitmapDrawable manageBitmap(String key, float scale);
}
