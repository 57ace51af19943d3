// Stand-in: the OIS ad SDK's view for image ads (an ad service's), which the first commit does not
// hold. A web view (the player writes the image page into it), hidden until the player shows it;
// a tap on it is reported to the touch listener.
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class OISlinearImageView extends WebView {

	public interface TouchListener {
		void onTouch();
	}

	private TouchListener touchListener;

	@SuppressLint("SetJavaScriptEnabled")
	public OISlinearImageView(Context context) {
		super(context);
		// The image page scales the image with a script.
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(View.GONE);
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/** Takes width x height px, x px from the left and y px from the top of the holder. */
	public void setDimensions(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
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
