package com.zentetix.miacore.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the database that ships in the assets (db.sqlite) where SQLiteHelper opens it.
 */
public class DbManager {

	public static final String DB_FILE_NAME = "db.sqlite";

	private static DbManager instance;

	private final Context context;

	private DbManager(Context context) {
		this.context = context;
	}

	public static synchronized DbManager getInstance(Context context) {
		if (instance == null) {
			instance = new DbManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Copies assets/db.sqlite over the app's database file. Returns false when the copy failed;
	 * a partial file is removed.
	 */
	public boolean copyDBFileFromAssets() {
		File target = new File(PathManager.getInstance(context).getDBPath(), DB_FILE_NAME);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(DB_FILE_NAME);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			IoUtils.closeStream(out);
			out = null;
			target.delete();
			return false;
		} finally {
			IoUtils.closeStream(in);
			IoUtils.closeStream(out);
		}
	}
}
