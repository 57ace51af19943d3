package com.zentetix.miacore.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files. Every directory is created on first use.
 */
public class PathManager {

	private static PathManager instance;

	private final Context context;

	private PathManager(Context context) {
		this.context = context;
	}

	/**
	 * The first context given is kept (as the application context); later calls may pass null.
	 */
	public static synchronized PathManager getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new IllegalStateException("PathManager needs a context on its first use");
			}
			instance = new PathManager(context.getApplicationContext());
		}
		return instance;
	}

	/** The folder of db.sqlite. */
	public String getDBPath() {
		return dir(new File(context.getApplicationInfo().dataDir, "databases"));
	}

	/** Images of the settings' images package. */
	public String getImgDir() {
		return dir(new File(context.getFilesDir(), "images"));
	}

	/** The disk cache of downloaded images. */
	public String getImgCacheDir() {
		return dir(new File(context.getCacheDir(), "images"));
	}

	/** Downloaded fonts. */
	public String getFontsDir() {
		return dir(new File(context.getFilesDir(), "fonts"));
	}

	/** Scratch files. */
	public String getCacheTmpDir() {
		return dir(new File(context.getCacheDir(), "tmp"));
	}

	/**
	 * The path of a downloaded file, in the app's downloads folder.
	 */
	public String getDownloadsPath(String fileName) {
		File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (downloads == null) {
			downloads = new File(context.getFilesDir(), "downloads");
		}
		return new File(dir(downloads), fileName).getAbsolutePath();
	}

	private static String dir(File folder) {
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}
}
