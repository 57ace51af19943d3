package com.zentetix.miacore.core;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * The map fragment a MIAMapView hosts. It hands the ready map to the map view and tells its
 * OnMapListener once the map has finished loading.
 */
public class MIAMapFragment extends NiceSupportMapFragment {

	public interface OnMapListener {
		void onMapLoaded();
	}

	private OnMapListener onMapListener;
	private OnMapReadyCallback onMapReadyCallback;

	public void setOnMapListener(OnMapListener listener) {
		this.onMapListener = listener;
	}

	/**
	 * Told with the map as soon as it is ready, before it has loaded.
	 */
	public void setOnMapReadyCallback(OnMapReadyCallback callback) {
		this.onMapReadyCallback = callback;
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (onMapReadyCallback != null) {
					onMapReadyCallback.onMapReady(googleMap);
				}
				googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						if (onMapListener != null) {
							onMapListener.onMapLoaded();
						}
					}
				});
			}
		});
	}
}
