package com.zentetix.miacore.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers for prices, distances and list ids.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * Rounds to the given number of decimals: half up when roundUp is true, half down otherwise.
	 * For example round(1.005, 2, true) is 1.01.
	 */
	public static BigDecimal round(BigDecimal value, int decimals, boolean roundUp) {
		return value.setScale(decimals, roundUp ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN);
	}

	/**
	 * Narrows a long (a row id) to an int, refusing values that do not fit.
	 */
	public static int safeLongToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
		}
		return (int) value;
	}
}
