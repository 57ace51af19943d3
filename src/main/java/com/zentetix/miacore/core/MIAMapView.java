package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIABaseMarkerViewBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * A map with pins, used by the map screen and the map components. createMapView puts a
 * MIAMapFragment inside this view (once the view is on screen); initMapView gives it the pins, which
 * are drawn as soon as the map is ready. Tapping a pin selects it and shows its title and subtitle;
 * tapping that bubble tells the OnMapListener (pin and user positions) and opens the intent the
 * OnLoadMarkerView gives for the pin's data row.
 */
public class MIAMapView extends FrameLayout {

	public interface OnMapListener {
		void onClickListener(View view, LatLng destination, LatLng source);

		void onAnnotationSelected(View view);

		void onAnnotationUnselected(View view);
	}

	public interface OnLoadMarkerView {
		/**
		 * The screen to open for the data row at position, or null to open nothing.
		 */
		Intent getMarkerIntent(int position);
	}

	private final FrameLayout mapContainer;
	private FragmentActivity hostActivity;
	private MIAMapFragment mapFragment;
	private boolean fragmentAdded = false;
	private GoogleMap googleMap;

	private OnMapListener onMapListener;
	private OnLoadMarkerView onLoadMarkerView;
	private MIAMapFragment.OnMapListener onMapLoadedListener;

	private MIABaseBindingLocation locationBinder;
	private ArrayList<MIAMapViewItem> items = new ArrayList<MIAMapViewItem>();
	private final HashMap<String, MIAMapViewItem> markerItems = new HashMap<String, MIAMapViewItem>();
	private boolean showUserLocation = false;
	private boolean hasCustomDrawable = false;
	private boolean canMeasure = true;
	private Marker selectedMarker;

	public MIAMapView(Context context) {
		this(context, null);
	}

	public MIAMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapContainer = new FrameLayout(context);
		mapContainer.setId(View.generateViewId());
		addView(mapContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates the map. listener (may be null) is told when the map has loaded.
	 */
	public void createMapView(FragmentActivity activity, MIAMapFragment.OnMapListener listener) {
		this.hostActivity = activity;
		this.onMapLoadedListener = listener;
		if (mapFragment == null) {
			mapFragment = new MIAMapFragment();
			mapFragment.setOnMapReadyCallback(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					onGoogleMapReady(map);
				}
			});
		}
		mapFragment.setOnMapListener(new MIAMapFragment.OnMapListener() {
			@Override
			public void onMapLoaded() {
				if (onMapLoadedListener != null) {
					onMapLoadedListener.onMapLoaded();
				}
			}
		});
		if (isAttachedToWindow()) {
			addFragment();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		addFragment();
	}

	/**
	 * The fragment can only go in once its container is part of the activity's views.
	 */
	private void addFragment() {
		if (fragmentAdded || mapFragment == null || hostActivity == null || hostActivity.isFinishing()) {
			return;
		}
		fragmentAdded = true;
		hostActivity.getSupportFragmentManager().beginTransaction()
				.replace(mapContainer.getId(), mapFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * Sets the pins and what they show; they are drawn when the map is ready, replacing any drawn
	 * before.
	 *
	 * @param binder gives each data row's title and subtitle (may be null: the pin's text is used)
	 * @param data the data rows the pins come from (the binder reads them)
	 * @param markerViewBinder custom pin views; none is given by the present screens, and pins
	 * use the title and subtitle bubble
	 * @param items the pins
	 * @param showUserLocation whether the user's position is shown too
	 */
	public void initMapView(Activity activity, MIABaseBindingLocation binder, JSONArray data, LayoutInflater inflater,
			MIABaseMarkerViewBinder markerViewBinder, ArrayList<MIAMapViewItem> items, boolean showUserLocation) {
		this.locationBinder = binder;
		this.items = items != null ? items : new ArrayList<MIAMapViewItem>();
		this.showUserLocation = showUserLocation;
		if (googleMap != null) {
			drawPins();
			centerOnPins();
		}
	}

	private void onGoogleMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				selectedMarker = marker;
				if (onMapListener != null) {
					onMapListener.onAnnotationSelected(MIAMapView.this);
				}
				return false;
			}
		});
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (selectedMarker != null) {
					selectedMarker = null;
					if (onMapListener != null) {
						onMapListener.onAnnotationUnselected(MIAMapView.this);
					}
				}
			}
		});
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				onPinOpened(marker);
			}
		});
		drawPins();
		centerOnPins();
	}

	/**
	 * The bubble of a pin was tapped: the listener gets the pin and the user's position, then the
	 * pin's screen opens.
	 */
	private void onPinOpened(Marker marker) {
		if (onMapListener != null) {
			onMapListener.onClickListener(this, marker.getPosition(), getUserLocation());
		}
		MIAMapViewItem item = markerItems.get(marker.getId());
		if (item == null || item.getList_position() < 0 || onLoadMarkerView == null) {
			return;
		}
		Intent intent = onLoadMarkerView.getMarkerIntent(item.getList_position());
		if (intent != null) {
			getContext().startActivity(intent);
		}
	}

	private void drawPins() {
		if (googleMap == null) {
			return;
		}
		googleMap.clear();
		markerItems.clear();
		selectedMarker = null;
		for (MIAMapViewItem item : items) {
			if (item == null || item.getLocation() == null) {
				continue;
			}
			MarkerOptions options = new MarkerOptions().position(item.getLocation());
			String title = titleOf(item);
			if (title != null && title.length() > 0) {
				options.title(title);
			}
			String subtitle = subtitleOf(item);
			if (subtitle != null && subtitle.length() > 0) {
				options.snippet(subtitle);
			}
			options.icon(iconOf(item));
			Marker marker = googleMap.addMarker(options);
			if (marker != null) {
				markerItems.put(marker.getId(), item);
			}
		}
		if (showUserLocation) {
			try {
				googleMap.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	private String titleOf(MIAMapViewItem item) {
		if (locationBinder != null && item.getList_position() >= 0) {
			String title = locationBinder.getTitle(item.getList_position());
			if (title != null && title.length() > 0) {
				return title;
			}
		}
		return item.getText();
	}

	private String subtitleOf(MIAMapViewItem item) {
		if (locationBinder != null && item.getList_position() >= 0) {
			return locationBinder.getSubtitle(item.getList_position());
		}
		return null;
	}

	/**
	 * A custom pin image is used as it is; the bundled pin is scaled to 40 dp high. A pin without
	 * an image gets the map's default marker.
	 */
	private com.google.android.gms.maps.model.BitmapDescriptor iconOf(MIAMapViewItem item) {
		BitmapDrawable drawable = item.getMarkerIcon();
		if (drawable == null || drawable.getBitmap() == null) {
			return BitmapDescriptorFactory.defaultMarker();
		}
		Bitmap bitmap = drawable.getBitmap();
		if (!hasCustomDrawable && bitmap.getHeight() > 0) {
			int height = Math.round(40 * getResources().getDisplayMetrics().density);
			int width = Math.max(1, Math.round((float) height * bitmap.getWidth() / bitmap.getHeight()));
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * Moves the map so that every pin shows; one pin is shown close up.
	 */
	public void centerOnPins() {
		if (googleMap == null) {
			return;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		for (MIAMapViewItem item : items) {
			if (item != null && item.getLocation() != null) {
				points.add(item.getLocation());
			}
		}
		if (points.isEmpty()) {
			return;
		}
		try {
			if (points.size() == 1) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 14f));
			} else {
				LatLngBounds.Builder bounds = LatLngBounds.builder();
				for (LatLng point : points) {
					bounds.include(point);
				}
				int padding = Math.round(50 * getResources().getDisplayMetrics().density);
				int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
				int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, Math.min(padding, Math.min(width, height) / 4)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the map to the user's last known position, when there is one.
	 */
	public void centerOnUser() {
		LatLng user = getUserLocation();
		if (googleMap != null && user != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(user, 14f));
		}
	}

	/**
	 * The most recent last known position of the enabled providers, or null.
	 */
	private LatLng getUserLocation() {
		try {
			LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) {
				return null;
			}
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return best != null ? new LatLng(best.getLatitude(), best.getLongitude()) : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * While false the view keeps the size it last measured (e.g. during a parent's animation).
	 */
	public void setCanMeasure(boolean canMeasure) {
		this.canMeasure = canMeasure;
		if (canMeasure) {
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!canMeasure && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setHasCustomDrawable(boolean hasCustomDrawable) {
		this.hasCustomDrawable = hasCustomDrawable;
	}

	public void setOnMapListener(OnMapListener listener) {
		this.onMapListener = listener;
	}

	public OnLoadMarkerView getOnLoadMarkerView() {
		return onLoadMarkerView;
	}

	public void setOnLoadMarkerView(OnLoadMarkerView onLoadMarkerView) {
		this.onLoadMarkerView = onLoadMarkerView;
	}
}
