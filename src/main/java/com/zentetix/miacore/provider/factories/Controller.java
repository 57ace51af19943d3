package com.zentetix.miacore.provider.factories;

import android.app.Activity;

import com.zentetix.miacore.provider.Provider;

import java.util.Locale;

/**
 * Resolves a controller name to the activity class that opens for it.
 */
public class Controller {
	/**
	 * Package of the framework's screens, for names given as a bare class name that no entry
	 * registers (e.g. a controller row naming "CategoriesListActivity").
	 */
	private static final String SCREENS_PACKAGE = "com.zentetix.miacore.core.";

	private final Provider provider;

	public Controller(Provider provider) {
		this.provider = provider;
	}

	/**
	 * The name is matched ignoring case against the registered controller names, then against the
	 * simple names of the registered classes ("ZenteTixWebViewActivity"), then as the name of an
	 * activity class. Returns null when nothing matches.
	 */
	public Class<?> getControllerClass(String name) {
		if (name == null || name.trim().length() == 0)
			return null;
		name = name.trim();

		Object value = provider.get(name.toLowerCase(Locale.US));
		if (value instanceof Class)
			return (Class<?>) value;

		for (Object registered : provider.getValues().values()) {
			if (registered instanceof Class && ((Class<?>) registered).getSimpleName().equalsIgnoreCase(name))
				return (Class<?>) registered;
		}

		try {
			Class<?> found = Class.forName(name.indexOf('.') >= 0 ? name : SCREENS_PACKAGE + name);
			if (Activity.class.isAssignableFrom(found))
				return found;
		} catch (Throwable ignore) {
			// no class of that name
		}
		return null;
	}
}
