package com.zentetix.miacore.core;

import java.util.Comparator;
import java.util.HashMap;

public class ComparatorCasaItOptionField implements
		Comparator<HashMap<String, String>> {

	public ComparatorCasaItOptionField() {
	}

	/**
	 * Sorts ascending by the integer in "value", e.g. "2" before "10". If either value is missing
	 * or not an integer, the pair counts as equal.
	 */
	@Override
	public int compare(final HashMap<String, String> source,
			final HashMap<String, String> target) {
		String key = "value";
		final String targetText = target.get(key);
		final String sourceText = source.get(key);

		int valueA = 0;
		int valueB = 0;
		
		try {
			valueA = Integer.parseInt(sourceText);			
		} catch (Exception e) {
			return 0;
		}
		
		try {
			valueB = Integer.parseInt(targetText);		
		} catch (Exception e) {
			return 0;
		}

		if (valueA > valueB) {
			return 1;
		}
		if (valueA < valueB) {
			return -1;
		} else {
			return 0;
		}
	}
}
