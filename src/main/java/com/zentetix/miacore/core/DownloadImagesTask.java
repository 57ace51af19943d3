package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

/**
 * Loads the main picture of a detail screen. The picture's URL is the ImageView's tag (set by the
 * caller, sized to the screen width on the CDN). While it loads the progress view shows; when it
 * arrives the picture is shown at the given width, its height following the picture's proportions.
 * A missing picture hides both views.
 */
public class DownloadImagesTask extends android.os.AsyncTask<ImageView, Void, Bitmap> {

	protected final int width;
	protected final WeakReference<Activity> activityRef;
	protected final View progressView;
	protected ImageView imageView;

	public DownloadImagesTask(int width, Activity activity, View progressView) {
		this.width = width;
		this.activityRef = new WeakReference<Activity>(activity);
		this.progressView = progressView;
	}

	@Override
	protected void onPreExecute() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(ImageView... views) {
		if (views == null || views.length == 0 || views[0] == null) {
			return null;
		}
		imageView = views[0];
		Object tag = imageView.getTag();
		if (tag == null || tag.toString().length() == 0) {
			return null;
		}
		return download(tag.toString());
	}

	/**
	 * The bitmap at url, or null when it can't be fetched or decoded.
	 */
	protected Bitmap download(String url) {
		InputStream in = null;
		try {
			in = new HTTPConnection().doGet(url).getInputStream();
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

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		Activity activity = activityRef.get();
		if (activity == null || activity.isFinishing() || imageView == null) {
			return;
		}
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		if (bitmap == null) {
			imageView.setVisibility(View.GONE);
			return;
		}
		imageView.setImageBitmap(bitmap);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (params != null && width > 0 && bitmap.getWidth() > 0) {
			// e.g. a 600x300 picture on a 1080 px wide screen gets 1080x540
			params.width = width;
			params.height = Math.round((float) width * bitmap.getHeight() / bitmap.getWidth());
			imageView.setLayoutParams(params);
		}
		imageView.setVisibility(View.VISIBLE);
	}
}
