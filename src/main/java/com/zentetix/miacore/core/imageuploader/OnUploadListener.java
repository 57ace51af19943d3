package com.zentetix.miacore.core.imageuploader;

/** The stages of a photo upload, reported on the UI thread. */
public interface OnUploadListener {

	void onUploadStarted();

	void onUploadProgressed(int uploadProgress);

	void onUploadSuccessful();

	/** The server refused the upload. */
	void onUploadFailed();

	/** No image, or the upload could not be sent. */
	void onUploadError();
}
