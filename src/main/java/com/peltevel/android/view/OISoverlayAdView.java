// Stand-in: the OIS ad SDK's overlay (non-linear) ad view (an ad service's), which the first
// commit does not hold. A web view of the overlay's size, centred across the ad area at its top
// or bottom, that shows the overlay's resource (an image URL or markup); a tap on it is reported
// to the touch listener. The stand-in serves no ad, so the player never shows one.
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class OISoverlayAdView extends WebView {

	public interface TouchListener {
		void onTouch();
	}

	private TouchListener touchListener;

	public OISoverlayAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Sizes the overlay to the resource (at most the ad area; the whole width when the resource
	 * names no size) and centres it at the top or bottom of the ad area.
	 */
	public void placeTo(int adWidth, int adHeight, int resourceWidth, int resourceHeight, String position) {
		int width = resourceWidth > 0 ? Math.min(resourceWidth, adWidth) : adWidth;
		int height = resourceHeight > 0 ? Math.min(resourceHeight, adHeight) : adHeight / 5;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = Math.max(0, (adWidth - width) / 2);
		params.topMargin = "top".equals(position) ? 0 : Math.max(0, adHeight - height);
		setLayoutParams(params);
	}

	/** Shows resource: an image when resourceType is an image type, else markup. */
	public void show(String resource, String resourceType, String responseType) {
		String html;
		if (resourceType != null && resourceType.startsWith("image")) {
			html = "<html><body style=\"margin: 0px; padding: 0px;\"><img src=\"" + TextUtils.htmlEncode(resource) + "\" style=\"width: 100%; height: 100%;\"/></body></html>";
		} else {
			html = resource;
		}
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && touchListener != null) {
			touchListener.onTouch();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
