package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads the app's settings at start: asks the server for the settings newer than the last update
 * (SettingsLoader stores them through SettingsManager and SQLiteHelper), drops the keys the server
 * deleted, unpacks a new images package, then fills IPConstants from what is stored, so the
 * settings of the previous run serve when the server cannot be reached. The callbacks run on the
 * UI thread.
 */
public class SettingsTaskLoader extends BaseAsyncTask {

	public interface OnSettingsListener {
		/** The settings are in IPConstants. */
		void onSettingsLoadingComplete();

		/** A new images package has been unpacked into the images folder. */
		void onResourcesDescriptorLoaded();

		/** No settings at all: the server gave none and none were stored. */
		void onError();
	}

	private static final String IMAGES_PACKAGE_DONE = "images_package_done";

	private final OnSettingsListener settingsListener;
	private final SettingsTaskLoaderCallbacks callbacks;

	public SettingsTaskLoader(Activity activity, OnBaseAsyncTaskListener listener, OnSettingsListener settingsListener,
			SettingsTaskLoaderCallbacks callbacks) {
		super(activity, listener);
		this.settingsListener = settingsListener;
		this.callbacks = callbacks;
	}

	@Override
	protected void doInBackground() {
		Context context = activity.getApplicationContext();
		SettingsManager.createInstance(context);
		SettingsManager settingsManager = SettingsManager.getInstance();

		String url = UrlsFactory.getSettingsUpdateUrl(context.getResources().getString(R.string.user_id),
				settingsManager.getLastUpdate(), Utils.getDensityName(context), String.valueOf(Utils.getVersionCode(context)));
		boolean updated = new SettingsLoader(context, url).updateSettings();
		Logger.onChannel(Channel.DEBUG, "# settings updated from the server: " + updated);

		synchronized (IPConstants.class) {
			if (IPConstants.app_settings_deleted.size() > 0) {
				settingsManager.removeDeletedSettings(new HashMap<String, String>(IPConstants.app_settings_deleted));
				IPConstants.app_settings_deleted.clear();
			}
		}

		HashMap<String, String> stored = new HashMap<String, String>(settingsManager.getAllSavedSettings());
		IPConstants.ibeacons_settings = settingsManager.getBeaconsSettings();
		if (stored.size() > 0) {
			IPConstants.app_settings = stored;
			notifyUi(new Runnable() {
				@Override
				public void run() {
					settingsListener.onSettingsLoadingComplete();
				}
			});
		} else {
			notifyUi(new Runnable() {
				@Override
				public void run() {
					settingsListener.onError();
				}
			});
		}

		if (loadImagesPackage(context, settingsManager.getImagePackUrl())) {
			notifyUi(new Runnable() {
				@Override
				public void run() {
					settingsListener.onResourcesDescriptorLoaded();
				}
			});
		}
	}

	@Override
	protected void onFinished() {
		if (callbacks != null) {
			callbacks.onSettingsTaskLoaded();
		}
	}

	private void notifyUi(Runnable runnable) {
		if (settingsListener != null) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Unpacks the images package (a zip) into the images folder, once per package URL. Returns
	 * true when a new package was unpacked.
	 */
	private boolean loadImagesPackage(Context context, String packageUrl) {
		if (packageUrl == null || packageUrl.length() == 0) {
			return false;
		}
		AppPreference preference = AppPreference.getInstance(context);
		if (packageUrl.equals(preference.getString(IMAGES_PACKAGE_DONE))) {
			return false;
		}
		HTTPConnection connection = new HTTPConnection();
		try {
			ResponseObject response = connection.doGet(packageUrl);
			if (response.getInputStream() == null || !response.getHttpCode().isSuccess()) {
				return false;
			}
			unzip(response.getInputStream(), new File(PathManager.getInstance(context).getImgDir()));
			preference.putString(IMAGES_PACKAGE_DONE, packageUrl);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			connection.closeGetConnection();
		}
	}

	/**
	 * Entries are written flat into the folder under their file name.
	 */
	private static void unzip(InputStream in, File folder) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File target = new File(folder, new File(entry.getName()).getName());
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = zip.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					IoUtils.closeStream(out);
				}
			}
		} finally {
			IoUtils.closeStream(zip);
		}
	}
}
