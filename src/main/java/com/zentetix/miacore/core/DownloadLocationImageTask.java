package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

/**
 * Loads the header picture of the location home screen. The header view's tag is the picture's
 * URL; the header stays hidden with the progress view showing until the picture arrives, then the
 * picture becomes the header's background and the header shows. Without a picture the header
 * shows on its plain background.
 */
public class DownloadLocationImageTask extends android.os.AsyncTask<View, Void, Bitmap> {

	private final int width;
	private final WeakReference<Activity> activityRef;
	private final View progressView;
	private View header;

	public DownloadLocationImageTask(int width, Activity activity, View progressView) {
		this.width = width;
		this.activityRef = new WeakReference<Activity>(activity);
		this.progressView = progressView;
	}

	@Override
	protected Bitmap doInBackground(View... views) {
		if (views == null || views.length == 0 || views[0] == null) {
			return null;
		}
		header = views[0];
		Object tag = header.getTag();
		if (tag == null || tag.toString().length() == 0) {
			return null;
		}
		InputStream in = null;
		try {
			in = new HTTPConnection().doGet(tag.toString()).getInputStream();
			if (in == null || isCancelled()) {
				return null;
			}
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		Activity activity = activityRef.get();
		if (activity == null || activity.isFinishing() || header == null) {
			return;
		}
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		if (bitmap != null) {
			header.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			if (width > 0 && bitmap.getWidth() > 0) {
				header.setMinimumHeight(Math.round((float) width * bitmap.getHeight() / bitmap.getWidth()));
			}
		}
		header.setVisibility(View.VISIBLE);
	}
}
