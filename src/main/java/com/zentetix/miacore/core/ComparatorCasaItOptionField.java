package com.zentetix.miacore.core;

import java.util.Comparator;
import java.util.HashMap;

public class ComparatorCasaItOptionField implements
		Comparator<HashMap<String, String>> {

	public ComparatorCasaItOptionField() {
	}

	/**
	 * Sorts ascending by the integer in "value", e.g. "2" before "10". Entries whose value is missing
	 * or not an integer sort after all others and count as equal to each other.
	 */
	@Override
	public int compare(final HashMap<String, String> source,
			final HashMap<String, String> target) {
		String key = "value";
		final String targetText = target.get(key);
		final String sourceText = source.get(key);

		int valueA = 0;
		int valueB = 0;
		boolean numericA = true;
		boolean numericB = true;
		
		try {
			valueA = Integer.parseInt(sourceText);			
		} catch (Exception e) {
			numericA = false;
		}
		
		try {
			valueB = Integer.parseInt(targetText);		
		} catch (Exception e) {
			numericB = false;
		}

		if (!numericA || !numericB) {
			return Boolean.compare(numericB, numericA);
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
