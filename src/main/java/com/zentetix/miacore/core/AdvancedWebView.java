package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Base web view of MIAWebView. It adds back navigation through the page history to the platform
 * WebView.
 */
public class AdvancedWebView extends WebView {

	public AdvancedWebView(Context context) {
		super(context);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Goes back one page when the history allows it.
	 *
	 * @return true when there was no page to go back to, so the caller may leave the screen
	 */
	public boolean onBackPressed() {
		if (canGoBack()) {
			goBack();
			return false;
		}
		return true;
	}
}
