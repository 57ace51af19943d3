/*
 * Takes one photo through the camera picker library for a BaseAppActivity and hands it to an
 * OnPickListener. setActivity registers this object for the activity's results and saved state.
 * pick creates the picker lazily and records its output path. That path is saved and restored, so
 * after the activity is re-created a new picker is reinitialized with it before the camera result
 * is submitted. Successes and failures both reach the listener through deliver.
 */
package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zentetix.miacore.core.BaseAppActivity;

import java.io.File;
import java.util.List;

/**
 * Takes a photo with the camera app for its BaseAppActivity: it receives the camera's result
 * through the activity's result listeners and keeps the photo path across a re-creation of the
 * activity.
 */
public class ImagePicker implements OnResultListener, OnInstanceStateListener, ImagePickerCallback {

	private static final String STATE_PATH = "image_picker_path";

	private BaseAppActivity activity;
	private CameraImagePicker cameraPicker;
	private String outputPath;
	private OnPickListener onPickListener;

	public ImagePicker(BaseAppActivity activity) {
		setActivity(activity);
	}

	/** Registers with activity for its results and saved state. */
	public void setActivity(BaseAppActivity activity) {
		// Returning on the same activity keeps the listeners from being added to it twice.
		if (this.activity == activity) {
			return;
		}
		if (this.activity != null) {
			this.activity.removeOnResultListener(this);
			this.activity.removeOnSaveInstanceStateListener(this);
		}
		this.activity = activity;
		// The picker belongs to the previous activity, so it is dropped and rebuilt lazily for the
		// new one.
		cameraPicker = null;
		if (activity != null) {
			activity.addOnResultListener(this);
			activity.addOnSaveInstanceStateListener(this);
		}
	}

	/** Opens the camera; the photo (or the failure) goes to listener. */
	public void pick(OnPickListener listener) {
		onPickListener = listener;
		try {
			outputPath = picker().pickImage();
		} catch (Exception e) {
			e.printStackTrace();
			deliver(null, null);
		}
	}

	private CameraImagePicker picker() {
		if (cameraPicker == null) {
			cameraPicker = new CameraImagePicker(activity);
			cameraPicker.setImagePickerCallback(this);
			if (outputPath != null) {
				cameraPicker.reinitialize(outputPath);
			}
		}
		return cameraPicker;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests belong to other listeners of the activity.
		if (requestCode != Picker.PICK_IMAGE_CAMERA) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			picker().submit(data);
		} else {
			deliver(null, null);
		}
	}

	@Override
	public void onImagesChosen(List<ChosenImage> images) {
		// Only the first image's original path becomes the file; the whole list is passed along
		// too.
		if (images != null && !images.isEmpty() && images.get(0) != null && images.get(0).getOriginalPath() != null) {
			deliver(new File(images.get(0).getOriginalPath()), images);
		} else {
			deliver(null, null);
		}
	}

	@Override
	public void onError(String message) {
		deliver(null, null);
	}

	private void deliver(File file, List<ChosenImage> images) {
		// The listener is cleared before it is called, so each pick reports once and a later stray
		// result finds no listener.
		OnPickListener listener = onPickListener;
		onPickListener = null;
		if (listener != null) {
			listener.onImagePicked(file, images);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outputPath != null) {
			outState.putString(STATE_PATH, outputPath);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PATH)) {
			outputPath = savedInstanceState.getString(STATE_PATH);
		}
	}
}
