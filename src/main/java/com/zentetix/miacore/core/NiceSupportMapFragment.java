package com.zentetix.miacore.core;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Map fragment of the detail screens, where the map sits inside a scroll view. It hosts a MapView
 * in the activity's support fragment manager and forwards the fragment's life cycle to it. A
 * transparent layer is laid over the map so that scrolling the page doesn't leave black areas
 * where the map's surface was.
 */
public class NiceSupportMapFragment extends Fragment {

	protected MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		mapView = new MapView(inflater.getContext());
		mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("map_state") : null);
		frame.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View overlay = new View(inflater.getContext());
		overlay.setBackgroundColor(Color.TRANSPARENT);
		frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	/**
	 * Hands the map to callback once it is ready (on the main thread).
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView != null) {
			mapView.getMapAsync(callback);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mapView != null) mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) mapView.onResume();
	}

	@Override
	public void onPause() {
		if (mapView != null) mapView.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		if (mapView != null) mapView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			Bundle mapState = new Bundle();
			mapView.onSaveInstanceState(mapState);
			outState.putBundle("map_state", mapState);
		}
	}
}
