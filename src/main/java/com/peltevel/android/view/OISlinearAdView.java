// Stand-in: the OIS ad SDK's video view for linear ads (an ad service's), which the first commit
// does not hold. A VideoView, hidden until the player shows it, that tells its state listener
// when it plays, pauses, ends and when its window gets the focus back, and its touch listener
// when it is tapped. It is placed by size and offsets in the ad holder; a paused ad is locked
// against resizing with setResizeable(false). The stand-in serves no ad, so nothing plays in it.
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class OISlinearAdView extends VideoView {

	/** How the video fills the view. */
	public enum DisplayMode {
		ORIGINAL_UNSCALED, ORIGINAL_SCALED, SCALED_NOASPECT
	}

	public interface TouchListener {
		void onTouch();
	}

	public interface StateListener {
		void onPlay();
		void onPause();
		void onFinish();
		void onFocus();
	}

	private TouchListener touchListener;
	private StateListener stateListener;
	private boolean resizeable = true;
	private DisplayMode screenMode = DisplayMode.ORIGINAL_SCALED;
	private int mediaWidth;
	private int mediaHeight;

	public OISlinearAdView(Context context) {
		super(context);
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (stateListener != null) {
					stateListener.onFinish();
				}
			}
		});
		setVisibility(View.GONE);
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public void start() {
		super.start();
		if (stateListener != null) {
			stateListener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (stateListener != null) {
			stateListener.onPause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && stateListener != null) {
			stateListener.onFocus();
		}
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

	public boolean isResizeable() {
		return resizeable;
	}

	public void setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
	}

	/** Takes width x height px, x px from the left and y px from the top of the holder. */
	public void setDimensions(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	/** The size of the ad's video, in px. */
	public void setMediaDimensions(int mediaWidth, int mediaHeight) {
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
	}

	public void setScreenMode(DisplayMode screenMode) {
		this.screenMode = screenMode;
	}
}
