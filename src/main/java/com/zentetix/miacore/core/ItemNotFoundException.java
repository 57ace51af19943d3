package com.zentetix.miacore.core;

/** Thrown when a list position has no row (or the row has no unique id). */
public class ItemNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super();
	}

	public ItemNotFoundException(String message) {
		super(message);
	}
}
