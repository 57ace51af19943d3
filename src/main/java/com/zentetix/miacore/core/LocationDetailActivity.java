package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detail of one location (locationdetailadvancedviewcontroller), given its "uniqueid" (or the
 * uniqueid / location_id of controller_args). Online it reads the getlocations feed for that id
 * and stores the row in app_locations; offline it shows the stored row. It shows the name,
 * subtitle, city, address, picture and text, a map of the place, and buttons to share, call,
 * write, open the website, get directions and keep it among the favourites.
 */
public final class LocationDetailActivity extends ZenteTixActivity {

	private String locationId = null;
	private ConcurrentHashMap<String, String> location = new ConcurrentHashMap<String, String>();
	private LocationDetailTask detailTask;
	private DownloadImagesTask imageTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationId = readLocationId();
		detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
		setScrollView();
		if (Utils.isEmpty(locationId)) {
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return;
		}
		mScrollView.setVisibility(View.GONE);
		if (haveNetConnection()) {
			haveNet = true;
			showProgressDialog();
			detailTask = new LocationDetailTask(locationId);
			detailTask.run(detailTask.setupRequest());
		} else {
			haveNet = false;
			loadStoredLocation();
			onCreateContentView();
		}
	}

	/**
	 * The location's id: the "uniqueid" extra, else controller_args' uniqueid or location_id.
	 */
	private String readLocationId() {
		if (Utils.hasBundleValue(getIntent(), "uniqueid")) {
			return String.valueOf(Utils.getBundleValue(getIntent(), "uniqueid"));
		}
		try {
			HashMap<?, ?> args = (HashMap<?, ?>) JSONParser.getInstance().parse(String.valueOf(Utils.getBundleValue(getIntent(), "controller_args")), HashMap.class);
			Object id = args.get("uniqueid") != null ? args.get("uniqueid") : args.get("location_id");
			return id != null ? id.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void loadStoredLocation() {
		Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationId);
		try {
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = converter(cursor);
			if (rows != null && rows.size() > 0) {
				location = rows.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utils.manageCursor(cursor);
	}

	private String field(String key) {
		String value = location.get(key);
		return value != null ? value : "";
	}

	@Override
	public void onCreateContentView() {
		hideProgressDialog();
		if (location.isEmpty()) {
			handleExceptions(mScrollView, offlineBody, loadingDialog, haveNet ? "nodata" : "nonet");
			return;
		}
		mScrollView.setVisibility(View.VISIBLE);
		setText(R.id.name, field("name"));
		setText(R.id.subtitle, Utils.isNotEmpty(field("subtitle")) ? field("subtitle") : field("category"));
		setText(R.id.city, field("city"));
		setText(R.id.address, field("address"));
		MIAWebView text = (MIAWebView) findViewById(R.id.text);
		if (Utils.isNotEmpty(field("text"))) {
			text.setVisibility(View.VISIBLE);
			text.setHtml(field("text"));
		} else {
			text.setVisibility(View.GONE);
		}
		showPicture();
		showButtons();
		showMap();
	}

	private void setText(int id, String value) {
		TextView view = (TextView) findViewById(id);
		if (Utils.isNotEmpty(value)) {
			view.setText(value);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void showPicture() {
		ImageView picture = (ImageView) findViewById(R.id.pic);
		View progress = findViewById(R.id.id_progressBar);
		if (Utils.isEmpty(field("image")) || !haveNet) {
			picture.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			return;
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		picture.setTag(IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + width + "x0/" + field("image"));
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		imageTask = new DownloadImagesTask(width, this, progress);
		imageTask.execute(picture);
	}

	private void showButtons() {
		LinearLayout share = (LinearLayout) findViewById(R.id.share_button);
		share.removeAllViews();
		ClickableLayout shareButton = new ClickableLayout(getActivity(), "share");
		shareButton.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, field("name"));
				String body = field("name") + "\n" + field("address") + " " + field("city");
				if (Utils.isNotEmpty(field("website"))) {
					body += "\n" + field("website");
				}
				send.putExtra(Intent.EXTRA_TEXT, body.trim());
				startActivity(Intent.createChooser(send, getString(R.string.std_link_share)));
			}
		});
		share.addView(shareButton);

		LinearLayout contacts = (LinearLayout) findViewById(R.id.contacts_button);
		contacts.removeAllViews();
		final String phone = Utils.isNotEmpty(field("phone")) ? field("phone") : field("phone1");
		if (Utils.isNotEmpty(phone)) {
			ClickableLayout call = new ClickableLayout(getActivity(), "call");
			call.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone);
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.callPhone(LocationDetailActivity.this, phone);
				}
			});
			contacts.addView(call);
		}
		final String email = Utils.isNotEmpty(field("email")) ? field("email") : field("email1");
		if (Utils.isNotEmpty(email)) {
			ClickableLayout mail = new ClickableLayout(getActivity(), "email");
			mail.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
			mail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			contacts.addView(mail);
		}
		final String website = field("website");
		if (Utils.isNotEmpty(website)) {
			ClickableLayout web = new ClickableLayout(getActivity(), "web");
			web.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
			web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent page = new Intent(LocationDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
						Utils.copyBundleValue("isChild", true, page);
						Utils.copyBundleValue("url", website, page);
						startActivity(page);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			contacts.addView(web);
		}
		contacts.setVisibility(contacts.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		LinearLayout route = (LinearLayout) findViewById(R.id.route_button);
		route.removeAllViews();
		if (hasPosition()) {
			ClickableLayout routeButton = new ClickableLayout(getActivity(), "route");
			routeButton.setTexts(IPConstants.getKeySafely("icon_road"), R.string.std_link_route);
			routeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + field("lat") + "," + field("lng"))));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + field("lat") + "," + field("lng") + "?q=" + field("lat") + "," + field("lng"))));
					}
				}
			});
			route.addView(routeButton);
			route.setVisibility(View.VISIBLE);
		} else {
			route.setVisibility(View.GONE);
		}

		LinearLayout favourites = (LinearLayout) findViewById(R.id.add_to_favorites_button);
		favourites.removeAllViews();
		ClickableLayout favouriteButton = new ClickableLayout(getActivity(), "favorites");
		favouriteButton.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> values = new HashMap<String, Object>(location);
				if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(values), "location")) {
					addedToFavToast();
				} else {
					existedInFavToast();
				}
			}
		});
		favourites.addView(favouriteButton);
	}

	/**
	 * Whether the location has a position other than 0,0.
	 */
	private boolean hasPosition() {
		try {
			return Double.parseDouble(field("lat")) != 0 || Double.parseDouble(field("lng")) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void showMap() {
		LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
		if (!hasPosition()) {
			mapContainer.setVisibility(View.GONE);
			return;
		}
		mapContainer.setVisibility(View.VISIBLE);
		final NiceSupportMapFragment fragment = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
		if (fragment == null) {
			mapContainer.setVisibility(View.GONE);
			return;
		}
		((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(fragment.getView());
		findViewById(R.id.transparent_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapClicked(field("lat"), field("lng"));
			}
		});
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				LatLng position = new LatLng(Double.parseDouble(field("lat")), Double.parseDouble(field("lng")));
				map.getUiSettings().setZoomControlsEnabled(false);
				map.addMarker(new MarkerOptions().position(position).title(field("name")));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (detailTask != null) {
			detailTask.cancel(true);
		}
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		super.onDestroy();
	}

	private class LocationDetailTask extends AsyncTask {

		private final String uniqueId;

		LocationDetailTask(String uniqueId) {
			super(getActivity(), false);
			this.uniqueId = uniqueId;
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getlocations") + "&uniqid=" + uniqueId + "&app_version=2";
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseDetailJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				if (rows != null && rows.size() > 0 && rows.get(0).size() > 0) {
					location = rows.get(0);
					mDatabaseHelper.createOrUpdate(rows, mGalleryImages, QueryFactory.TABLE_NAME_LOCATIONS, "yes");
				} else {
					loadStoredLocation();
				}
			} catch (Exception e) {
				e.printStackTrace();
				loadStoredLocation();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onCreateContentView();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		}
	}
}
