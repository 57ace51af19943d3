package com.zentetix.miacore.components.listeners;

/**
 * Scrolling of a web view.
 */
public interface WebViewScrollListener {
	void onScrolled(int x, int y, int oldX, int oldY);

	void onScrollStateChanged(int state);
}
