package com.zentetix.miacore.core;

/**
 * Told when the gallery that holds an item is shown or hidden. MIAPhotoGallery passes the
 * visibility it receives on to each of its items.
 */
public interface MIAGalleryItemListener {

	void onVisibilityChanged(boolean visible);
}
