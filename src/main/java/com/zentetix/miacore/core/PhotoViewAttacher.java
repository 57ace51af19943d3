package com.zentetix.miacore.core;

import android.widget.ImageView;

/**
 * Adds the zoom gestures of PhotoView to any ImageView. Its listener types (OnPhotoTapListener,
 * OnViewTapListener, OnMatrixChangedListener) are those of the PhotoView library.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
