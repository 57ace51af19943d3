package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads and caches the typefaces the settings and the code name by file name, with or without
 * extension and in any case ("webFont", "webfont.ttf", "HelveticaNeue-Bold"). The fonts
 * downloaded into PathManager's fonts directory come first, then the app's assets/fonts.
 * An empty name, "Default" or a font that is not found give Typeface.DEFAULT.
 */
public final class FontManager {

	private static final String ASSETS_DIR = "fonts";
	private static final String[] EXTENSIONS = { "", ".ttf", ".otf", ".TTF", ".OTF" };

	private static FontManager instance;

	private final Context mContext;
	private final Map<String, Typeface> mFonts = new HashMap<String, Typeface>();
	private String[] mAssetNames;

	private FontManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized FontManager getInstance(Context context) {
		if (instance == null) {
			instance = new FontManager(context);
		}
		return instance;
	}

	public synchronized Typeface getFont(String name) {
		if (name == null || name.trim().length() == 0 || name.trim().equalsIgnoreCase("default")) {
			return Typeface.DEFAULT;
		}
		String key = name.trim().toLowerCase(Locale.US);
		Typeface typeface = mFonts.get(key);
		if (typeface == null) {
			typeface = load(name.trim());
			mFonts.put(key, typeface);
		}
		return typeface;
	}

	private Typeface load(String name) {
		try {
			String dir = PathManager.getInstance(mContext).getFontsDir();
			if (dir != null) {
				File found = findFile(new File(dir), name);
				if (found != null) {
					return Typeface.createFromFile(found);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String asset = findAsset(name);
			if (asset != null) {
				return Typeface.createFromAsset(mContext.getAssets(), ASSETS_DIR + "/" + asset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Typeface.DEFAULT;
	}

	private static File findFile(File dir, String name) {
		String[] files = dir.list();
		if (files == null) {
			return null;
		}
		String match = match(files, name);
		return match == null ? null : new File(dir, match);
	}

	private String findAsset(String name) throws java.io.IOException {
		if (mAssetNames == null) {
			mAssetNames = mContext.getAssets().list(ASSETS_DIR);
		}
		return mAssetNames == null ? null : match(mAssetNames, name);
	}

	/** The file whose name equals name, or name plus a font extension, ignoring case. */
	static String match(String[] files, String name) {
		for (String extension : EXTENSIONS) {
			for (String file : files) {
				if (file.equalsIgnoreCase(name + extension)) {
					return file;
				}
			}
		}
		return null;
	}
}
