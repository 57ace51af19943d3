package com.zentetix.miacore.components.listeners;

/**
 * A callback with no arguments.
 */
public interface BasicListener {
	void callback();
}
