// Stand-in: the OIS ad SDK's in-app browser for click-throughs (an ad service's), which the first
// commit does not hold. A page view with a close button; touch opens a URL in it, close (or the
// button) tells the close listener, which takes the view away, and hide stops it.
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class OISwebView extends RelativeLayout {

	public interface CloseListener {
		void onClose();
	}

	private final WebView page;
	private CloseListener closeListener;

	public OISwebView(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		page = new WebView(context);
		// Links the page follows open in this view, not in another app.
		page.setWebViewClient(new WebViewClient());
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		OIScloseButtonView closeButton = new OIScloseButtonView(context);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_RIGHT);
		addView(closeButton, params);
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	/** Opens url in the view. */
	public void touch(String url) {
		setVisibility(View.VISIBLE);
		page.loadUrl(url);
	}

	public void close() {
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	public void hide() {
		page.stopLoading();
		setVisibility(View.GONE);
	}
}
