package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Provider;

/**
 * Resolves a cell, header or footer template name to its layout resource.
 */
public class Cell {
	private final Provider[] providers;

	public Cell(Provider... providers) {
		this.providers = providers;
	}

	/**
	 * The layout id registered for the template in the first provider that knows it; 0 when none
	 * does (0 is never a resource id).
	 */
	public int getResource(String name) {
		for (Provider provider : providers) {
			Object value = provider.get(name);
			if (value instanceof Integer)
				return (Integer) value;
		}
		return 0;
	}
}
