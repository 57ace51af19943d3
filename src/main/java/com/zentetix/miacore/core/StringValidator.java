/*
 * Checks one string against a map of rules, where each Validations key is paired with its
 * argument. getInstance keeps the map by reference. isValid ANDs the result of every entry and
 * returns true only when all of them pass, so an empty map is always valid.
 */
package com.zentetix.miacore.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class checks for logical conditions on a string.
 */
public class StringValidator {
	private String content;
	/**
	 * The constructor replaces this empty map with the caller's map.
	 */
	private HashMap<Validations, Object> validations = new HashMap<>();
	public enum Validations {
		NOT_EMPTY,
		STRING_FORMAT,
		CONTENT_TYPE_ALPHANUMERIC,
		CONTENT_TYPE_NUMERIC,
		MAX_LENGTH,
		FIX_LENGTH,
		REGEX
	};
	private StringValidator(String content, HashMap<Validations, Object> validations) {
		this.content = content;
		this.validations = validations;
	}
	public boolean isValid() {
		return this.isContentValid(this.content, this.validations);
	}
	private boolean isContentValid(String content, HashMap<Validations, Object> validations) {
		boolean isValid = true;
		Iterator<Map.Entry<Validations, Object>> iterator = validations.entrySet().iterator();
		// Iteration order does not affect the result. Once isValid is false it stays false, but
		// the remaining cases are still evaluated.
		while(iterator.hasNext()) {
			Map.Entry<Validations, Object> entry = iterator.next();
			StringValidator.Validations validation = entry.getKey();
			Object arguments = entry.getValue();
			switch(validation) {
				case NOT_EMPTY: {
					isValid = isValid && content != null && content.length() > 0;
					break;
				}
				case STRING_FORMAT: {
					// no check for this validation
					break;
				}
				case CONTENT_TYPE_ALPHANUMERIC: {
					isValid = isValid && StringUtils.isAlphanumeric(content);
					break;
				}
				case CONTENT_TYPE_NUMERIC: {
					// StringUtils.isNumeric returns false for null or an empty string, and the
					// alphanumeric check above behaves the same way.
					isValid = isValid && StringUtils.isNumeric(content);
					break;
				}
				case MAX_LENGTH: {
					// The argument must be an Integer, because any other type makes this cast
					// throw ClassCastException.
					isValid = isValid && content != null && content.length() <= (Integer) arguments;
					break;
				}
				case FIX_LENGTH: {
					isValid = isValid && content != null && content.length() == (Integer) arguments;
					break;
				}
				case REGEX: {
					// An Integer argument becomes its decimal text used as a pattern, so 42
					// matches only "42". Arguments of any other type are skipped.
					if(arguments instanceof Integer) {
						isValid = isValid && content != null && content.matches(String.valueOf(arguments));
					}
					if(arguments instanceof String) {
						isValid = isValid && content != null && content.matches((String) arguments);
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		return isValid;
	}
	public static StringValidator getInstance(String content, HashMap<Validations, Object> validations) {
		return new StringValidator(content, validations);
	}
}
