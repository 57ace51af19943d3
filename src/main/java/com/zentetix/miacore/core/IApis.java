package com.zentetix.miacore.core;

/**
 * Addresses of the app's pictures. GRID_URL is the CDN folder of the photo grid's square
 * thumbnails: base_cdn + userid + "/200x200c/", to which a picture name is appended. It is read
 * from the settings the first time a grid is shown.
 */
public interface IApis {

	String GRID_URL = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/200x200c/";
}
