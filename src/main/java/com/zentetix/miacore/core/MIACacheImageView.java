package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/** The image of a photo gallery page: a cached remote image loaded for the hosting screen. */
public class MIACacheImageView extends MIAImageView {

	public MIACacheImageView(Context context) {
		super(context);
	}

	public MIACacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads url; a context that is no longer showing (a finished activity) loads nothing. */
	public void loadImage(Context context, String url) {
		if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing()) {
			return;
		}
		loadImage(url, null, null);
	}
}
