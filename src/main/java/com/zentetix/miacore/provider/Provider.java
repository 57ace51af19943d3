package com.zentetix.miacore.provider;

import java.util.HashMap;

/**
 * A registry of names: each provider (controllers, components, cells...) hands its table of
 * names to this base, and the factories look names up through it.
 */
public class Provider {
	private final HashMap<String, ?> values;

	public Provider(HashMap<String, ?> values) {
		this.values = values != null ? values : new HashMap<String, Object>();
	}

	/**
	 * The value registered under exactly this name, or null.
	 */
	public Object get(String name) {
		if (name == null)
			return null;
		return values.get(name);
	}

	public HashMap<String, ?> getValues() {
		return values;
	}
}
