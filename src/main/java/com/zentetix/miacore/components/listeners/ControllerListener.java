package com.zentetix.miacore.components.listeners;

/**
 * Told once every registered component of a container has reported ready.
 */
public interface ControllerListener {
	void onComponentsReady();
}
