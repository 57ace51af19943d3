package com.zentetix.miacore.components.listeners;

/**
 * Told when a component's root view is first drawn, or found gone and so never drawn.
 */
public interface UIListener {
	void onFirstTimeVisible();

	void onFirstTimeGone();
}
