package com.zentetix.miacore.components.exceptions;

/**
 * A "$mia..." expression that MIASquid cannot resolve, with the reason.
 */
public class MIASquidException extends Exception {
	public MIASquidException(String expression, String reason) {
		super(reason + ": " + expression);
	}
}
