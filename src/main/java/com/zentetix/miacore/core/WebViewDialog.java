package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog showing a web page (the terms of a voucher) in a web view, closed with back or a tap
 * outside. destroy() closes it and frees the web view.
 */
public class WebViewDialog extends Dialog {

	private WebView webView;
	private String url;

	public WebViewDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(context);
		// links of the page open in the dialog, not in a browser
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setCanceledOnTouchOutside(true);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void show() {
		if (webView != null && url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
		super.show();
		if (getWindow() != null) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	public void destroy() {
		if (isShowing()) {
			dismiss();
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}
