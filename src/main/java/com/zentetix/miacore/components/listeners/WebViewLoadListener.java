package com.zentetix.miacore.components.listeners;

/**
 * Page loading of a web view.
 */
public interface WebViewLoadListener {
	void onPageLoadStart();

	void onPageLoadEnd(String page);

	void onPageLoadFail(String error);
}
