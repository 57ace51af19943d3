package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

/**
 * Takes a photo with the ImagePicker, then uploads it with the ImageUploader off the UI thread,
 * telling the OnUploadListener each stage on the UI thread.
 */
public class ImageUploaderManager {

	private final Activity activity;
	private final ImageUploader uploader;
	private final ImagePicker picker;
	private final OnUploadListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageUploaderManager(Activity activity, ImageUploader uploader, ImagePicker picker, OnUploadListener listener) {
		this.activity = activity;
		this.uploader = uploader;
		this.picker = picker;
		this.listener = listener;
	}

	public void start() {
		picker.pick(new OnPickListener() {
			@Override
			public void onImagePicked(File imageFile, List<ChosenImage> chosenImages) {
				if (imageFile == null || !imageFile.isFile()) {
					post(Stage.ERROR, 0);
					return;
				}
				upload(imageFile);
			}
		});
	}

	private void upload(final File imageFile) {
		post(Stage.STARTED, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean accepted = uploader.upload(imageFile, new ImageUploader.ProgressListener() {
						@Override
						public void onProgress(int percent) {
							post(Stage.PROGRESS, percent);
						}
					});
					post(accepted ? Stage.SUCCESS : Stage.FAILED, 100);
				} catch (Exception e) {
					e.printStackTrace();
					post(Stage.ERROR, 0);
				}
			}
		}).start();
	}

	private enum Stage {
		STARTED, PROGRESS, SUCCESS, FAILED, ERROR
	}

	private void post(final Stage stage, final int progress) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activity != null && activity.isFinishing()) {
					return;
				}
				switch (stage) {
				case STARTED:
					listener.onUploadStarted();
					break;
				case PROGRESS:
					listener.onUploadProgressed(progress);
					break;
				case SUCCESS:
					listener.onUploadSuccessful();
					break;
				case FAILED:
					listener.onUploadFailed();
					break;
				default:
					listener.onUploadError();
					break;
				}
			}
		});
	}
}
