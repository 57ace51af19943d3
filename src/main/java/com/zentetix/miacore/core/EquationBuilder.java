package com.zentetix.miacore.core;

/**
 * Builds the comparison part of a WHERE clause, with a leading space: SQLEqual("a'b") gives
 * " = 'a''b'", SQLEqual(5) gives " = 5". Text is quoted with its quotes doubled; numbers are
 * written as they are; null compares with NULL.
 */
public final class EquationBuilder {

	private EquationBuilder() {
	}

	public static String SQLEqual(Object value) {
		return value == null ? " IS NULL" : " = " + literal(value);
	}

	public static String SQLGreater(Object value) {
		return " > " + literal(value);
	}

	public static String SQLGreaterEqual(Object value) {
		return " >= " + literal(value);
	}

	public static String SQLLess(Object value) {
		return " < " + literal(value);
	}

	public static String SQLLessEqual(Object value) {
		return " <= " + literal(value);
	}

	private static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
