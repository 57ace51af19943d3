// Stand-in: the OIS ad SDK's VPAID/MRAID ad view (an ad service's), which the first commit does
// not hold. A web view with JavaScript on, placed by size and offsets in the ad holder; the
// stand-in serves no ad, so nothing is loaded into it.
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class OISvpaidAdView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public OISvpaidAdView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Takes width x height px, x px from the left and y px from the top of the holder; a
	 * fullscreen ad is placed the same way.
	 */
	public void placeTo(int width, int height, int x, int y, boolean fullscreen) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}
}
