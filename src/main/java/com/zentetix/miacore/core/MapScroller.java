package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view of the detail screens that hold a small map. A touch that starts on the map is left
 * to the map, so it pans instead of scrolling the page; every other touch scrolls as usual.
 */
public class MapScroller extends ScrollView {

	private View mapView;
	private final Rect mapRect = new Rect();

	public MapScroller(Context context) {
		super(context);
	}

	public MapScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The map whose touches this view must not take. Null gives every touch back to the scroll.
	 */
	public void setMapView(View mapView) {
		this.mapView = mapView;
	}

	public View getMapView() {
		return mapView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isOnMap(ev)) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Whether the event lies inside the visible map, both in screen coordinates.
	 */
	private boolean isOnMap(MotionEvent ev) {
		if (mapView == null || mapView.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (!mapView.getGlobalVisibleRect(mapRect)) {
			return false;
		}
		return mapRect.contains((int) ev.getRawX(), (int) ev.getRawY());
	}
}
