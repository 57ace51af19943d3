package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.View;

/**
 * Loads the preview picture of a video detail screen, like DownloadImagesTask does for the other
 * detail screens.
 */
public class DownloadImagesTaskVideo extends DownloadImagesTask {

	public DownloadImagesTaskVideo(int width, Activity activity, View progressView) {
		super(width, activity, progressView);
	}
}
