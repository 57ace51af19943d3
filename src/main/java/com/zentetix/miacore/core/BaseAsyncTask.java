package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * A job that runs doInBackground on its own thread. The listener hears onPreExecute before the job
 * and onPostExecute after it, on that thread (a listener that touches views posts to the UI
 * thread); onFinished then runs on the UI thread of the activity.
 */
public abstract class BaseAsyncTask implements Runnable {

	public interface OnBaseAsyncTaskListener {
		void onPreExecute();

		void onPostExecute();
	}

	protected final Activity activity;
	private final OnBaseAsyncTaskListener listener;

	public BaseAsyncTask(Activity activity, OnBaseAsyncTaskListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void run() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPreExecute();
				}
				try {
					doInBackground();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onPostExecute();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFinished();
					}
				});
			}
		}, getClass().getSimpleName());
		thread.start();
	}

	protected abstract void doInBackground();

	protected abstract void onFinished();
}
