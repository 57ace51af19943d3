/*
 * Shows the detail screen for one point of interest. onCreate resolves the item's unique id from
 * the launch intent and fills detailMap from the server through POIDetailTask or, when offline,
 * from the intent or the local database. onCreateContentView then builds each section from that
 * map, and configuration maps from the intent's legacy and controller arguments decide which
 * optional buttons appear and which navigation instances they open. onResume starts RatingTask,
 * which repeats the same request and redraws only the rating widget through updateRatingView. A
 * successful photo upload reruns POIDetailTask, so onCreateContentView can run more than once on
 * the same views.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its state lives in fields shared by the lifecycle methods, the background tasks and many click
 * listeners. detailMap, productMap, mForms and the other members used here but not declared here
 * are inherited.
 */
public final class POIDetailActivity extends PayPalPaymentActivity {

	/**
	 * The loader currently in use. onCreate and a successful upload each replace it, and onDestroy
	 * cancels it. RatingTask only refreshes when it is non-null, and then reuses its request URL.
	 */
	private POIDetailTask poiDetailTask;
	/**
	 * Resolved in onCreate. It stays null when no source supplies an id, and a null id skips both
	 * the online and the offline loading paths.
	 */
	private String poi_uniqueid = "";
	/**
	 * JSON text of the rating block. onCreateContentView takes it from detailMap and RatingTask
	 * overwrites it; updateRatingView parses it on every call.
	 */
	private String rating = "";
	/**
	 * Parsed from the item's social_feed JSON; an empty map hides the feed button.
	 */
	HashMap<String, Object> feed_args = null;
	/**
	 * Configuration read from intent extras as JSON, where detail_context is the legacy_args entry
	 * of that name and supplies the build parameter maps below. legacy_args, controller_args,
	 * detail_context and rating_control_build_params are set to empty maps when missing, while the
	 * social feed and related contents maps can stay null.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params = null;
	LinkedTreeMap<String, Object> social_feed_build_params = null;
	LinkedTreeMap<String, Object> social_feed_instagram_build_params = null;
	LinkedTreeMap<String, Object> related_contents_params = null;
	/**
	 * Navigation instance ids opened by the rating widget's two click targets. Values in the
	 * rating build parameters take precedence over detail_context, and both ids default to "".
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";
	/**
	 * Results of getRatings and getFeeds, filled on each load path that reads them.
	 */
	private HashMap<String, Object> ratings, social_feeds;
	/**
	 * True when the intent or detail_context carries the matching parameter block; each flag
	 * decides whether its button is created at all.
	 */
	private boolean has_social_feed_build_params, has_related_contents_params;
	/**
	 * Screen name of the last account in social_accounts whose channel is instagram; an empty
	 * value means no Instagram button.
	 */
	String instagram_account = "";

	private MIAPhotoGallery userPhotoGallery;
	View mapView = null;
	private Marker mMarker;
	TextView tvAddressText;
	/**
	 * Set from a form-requires-login value. switchActivity sends a user without a login token to
	 * the login screen only when this is true.
	 */
	boolean formRequiresLogin = false;
	private LinearLayout feedContainer, showMenuContainer;

	/**
	 * Box styling taken from app settings in onCreateContentView. A colour set to "clear" in
	 * settings becomes 0, which is fully transparent.
	 */
	private int margin = 0, borderRadius = 0, borderWidth = 0;
	private int titleColor = 0,
			subTitleColor = 0,
			textColor = 0,
			boxBorderColor = 0,
			borderAlpha = 0,
			imageBorderColor = 0,
			boxBgColor = 0,
			labelColor = 0,
			alpha = 0;
	/**
	 * True until onCreateContentView finds usable coordinates; while true, the route button and
	 * the map section are hidden.
	 */
	private boolean latLngEmpty = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle values and the context_args JSON are read first because both are used for the
		// id lookup and for the initial detailMap.
		HashMap<String, Object> args = Utils.getBundleValues(getIntent());
		HashMap<String, Object> context_args = new HashMap<>();
		// A missing or unparsable context_args is logged and leaves an empty map, so the lookups
		// below still run.
		try {
			String contextArgsJson = args.get("context_args").toString();
			context_args = (HashMap<String, Object>) JSONParser.getInstance().parse(contextArgsJson, HashMap.class);
			HashMapUtils.printObjectMap(context_args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The id comes from the first source that has it: the bundle values, then the string
		// extra, then context_args. No match, or any failure, leaves it null.
		try {
			if (args.containsKey("uniqueid")) {
				poi_uniqueid = args.get("uniqueid").toString();
			} else if (getIntent().hasExtra("uniqueid")) {
				poi_uniqueid = getIntent().getStringExtra("uniqueid");
			} else if (context_args != null && context_args.containsKey("uniqueid")) {
				poi_uniqueid = context_args.get("uniqueid").toString();
			} else {
				poi_uniqueid = null;
			}
		} catch (Exception ex) {
			poi_uniqueid = null;
		}
		// A uniqueid inside the controller_args JSON overrides the id found above. When that extra
		// or key is absent the call throws, the exception is logged, and the earlier id stays.
		try {
			String controller_args_string = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
			poi_uniqueid = ((LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args_string,
							LinkedTreeMap.class)).get("uniqueid").toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Logger.onChannel(Channel.DEBUG, "# POI_UNIQUEID : " + poi_uniqueid);

		// detailMap is nulled so updateDetailMap starts from a fresh map. context_args is merged
		// second, so it wins on a clash: uniqueid "7" in the bundle and "9" in context_args leaves
		// "9".
		detailMap = null;
		updateDetailMap(args);
		updateDetailMap(context_args);
		Logger.onChannel(Channel.DEBUG, "# SIZE OF DETAIL MAP : " + detailMap.size());

		if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
		}
		// The layout is set before setScrollView runs and before mScrollView is used below.
		detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);

		setScrollView();

		// Online with an id, the scroll view stays hidden behind the progress dialog until
		// POIDetailTask finishes and builds the content in onPostExecute. The request URL is also
		// saved under detail_view_url in the app preferences.
		if (haveNetConnection() && poi_uniqueid != null) {
			Logger.onChannel(Channel.DEBUG, "# CONNECTED");
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			poiDetailTask = new POIDetailTask(poi_uniqueid, true);
			String requestUrl = poiDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", requestUrl);
			poiDetailTask.run(requestUrl);
		} else {
			Logger.onChannel(Channel.DEBUG, "# NOT CONNECTED");
			// Offline with an id, more than four entries from the intent are treated as the item's
			// data; otherwise the first matching database row replaces detailMap. The content is
			// then built at once on the main thread. Without an id, nothing is built.
			if (poi_uniqueid != null) {
				showProgressDialog();
				mScrollView.setVisibility(View.GONE);
				String ratingStr, comments, feeds;
				if (detailMap != null && detailMap.size() > 4) {
					comments = detailMap.get("comments");
					getComments(comments);
					ratingStr = detailMap.get("rating");
					feeds = detailMap.get("social_feed");
					ratings = getRatings(ratingStr);
					social_feeds = getFeeds(feeds);
				} else {
					Logger.onChannel(Channel.DEBUG, "# I HAVE NOT A DETAIL MAP OBJECT");
					Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_POI, poi_uniqueid);
					// When there is no row, detailMap keeps the intent entries and the screen is
					// built from them. productMap is reset only when a row exists.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = converter(cursor);
						detailMap = new ConcurrentHashMap<>();
						productMap = new ConcurrentHashMap<>();
						if (data != null && data.size() > 0) {
							detailMap =  data.get(0);
						}
					}
					// The cursor goes to Utils.manageCursor whether or not it had rows.
					Utils.manageCursor(cursor);
				}
				mScrollView.setVisibility(View.VISIBLE);
				onCreateContentView();
			}
		}
		// This runs on every path, including the one where no content was built.
		if(findViewById(R.id.location_main_scroll_container) != null){
			findViewById(R.id.location_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	@Override
	protected void onDestroy() {
		if (poiDetailTask != null) {
			poiDetailTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Merges newArgs into detailMap as strings, creating detailMap and productMap when they are
	 * null. A key already present is replaced, so later calls win. Null values are stored as ""
	 * because ConcurrentHashMap rejects null values, and a null key would throw. With null or
	 * empty newArgs, it only makes sure the maps exist.
	 */
	private void updateDetailMap(HashMap<String, Object> newArgs) {
		if (detailMap == null) {
			detailMap = new ConcurrentHashMap<>();
		}
		if (productMap == null) {
			productMap = new ConcurrentHashMap<>();
		}
		if (newArgs != null && newArgs.size() > 0) {
			for (Iterator<?> it = newArgs.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
				if (detailMap.containsKey(entry.getKey())) {
					detailMap.remove(entry.getKey());
				}
				detailMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
				Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
			}
		}
	}

	/**
	 * Binds styles from a map keyed by view tag. Each non-null value must itself be a
	 * LinkedTreeMap of style properties, which is turned into a HashMap and then a JSONObject for
	 * MIAStyler.bindStyle. A value of any other type throws ClassCastException.
	 */
	private void applyStylesFromLinkedTreeMap(LinkedTreeMap<String, Object> styles, String tag, View view) {
		if ((styles != null) && (styles.entrySet() != null) && (styles.entrySet().size() > 0)) {
			for (Map.Entry<String, Object> entry : styles.entrySet()) {
				if ((entry.getKey() != null) && (entry.getValue() != null)) {
					LinkedTreeMap<String, Object> style = (LinkedTreeMap<String, Object>) entry.getValue();
					// "#" styles the view itself, any other key the child view tagged with it
					if ((entry.getKey() != null) && (entry.getKey().compareToIgnoreCase("#") == 0)) {
						MIAStyler.bindStyle(this, view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style)));
						continue;
					}
					MIAStyler.bindStyle(this, view.findViewWithTag(entry.getKey()), JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style)));
				}
			}
		}
	}

	/**
	 * Fetches the item on a background thread, fills detailMap and productMap, and builds the
	 * screen when it completes.
	 */
	private class POIDetailTask extends AsyncTask {

		private String locationUniqueId = "";

		/**
		 * Passes the activity and false to the parent constructor and keeps the id for
		 * setupRequest.
		 */
		POIDetailTask(String locationUniqueId, boolean showProgress) {
			super(POIDetailActivity.this.getActivity(), false);
			this.locationUniqueId = locationUniqueId;
		}

		@Override
		protected Void doInBackground(String... params) {

			// The URL is logged with the token value masked. The regex replaces "&token=" and
			// everything up to the next "&", so "...&token=xyz&lang=en" is logged as
			// "...&token=***&lang=en".
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + String.valueOf(params[0]).replaceAll("&token=[^&]*", "&token=***"));
			MultiProductObject data = null;

			// On success, detailMap and productMap are replaced by fresh maps that hold only the
			// first data row and the first product row. If there are data rows but no product
			// rows, the inner catch keeps the data row that was already copied.
			try {
				data = parseJSONWithMultiProducts(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				detailMap = new ConcurrentHashMap<>();
				productMap = new ConcurrentHashMap<>();
				if (data != null && data.getDataArray().size() > 0) {
					try {
						detailMap.putAll(data.getDataArray().get(0));
						productMap.putAll(data.getProductsArray().get(0));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// If the request or the parse fails, detailMap is rebuilt from the intent's bundle
				// values alone, so the screen can still show what the caller passed in.
				try {
					detailMap = null;
					updateDetailMap(Utils.getBundleValues(getIntent()));
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			// Comments, ratings and feeds are taken from whichever detailMap the steps above left.
			// Fresh server data is saved to the app_points_of_interest table together with the
			// gallery images. Any failure here reports "nodata" through handleExceptions.
			try {
				String comments = detailMap.get("comments");
				getComments(comments);
				String ratingStr = detailMap.get("rating");
				String feeds = detailMap.get("social_feed");
				ratings = getRatings(ratingStr);
				social_feeds = getFeeds(feeds);
				if (data != null) {
					mDatabaseHelper.createOrUpdate(data.getDataArray(), mGalleryImages, "app_points_of_interest", "yes");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onCreateContentView();

			mScrollView.setVisibility(View.VISIBLE);
		}

		@Override
		public String setupRequest() {
			return (getBaseUrl("getpoi")
					+ "&uniqid=" + locationUniqueId
					+ "&currency=" + getDefCurrency()
					+ "&app_version=2"
					+ (SessionProvider.getSessionToken(mContext) != null && SessionProvider.getSessionToken(mContext).length() > 0 ? "&token=" + SessionProvider.getSessionToken(mContext) : "")
			);
		}
	}

	@Override
	public void onCreateContentView() {

		// Every field is read once up front, and a missing key yields null. The URL fields pass
		// through Utils.urlBuilder.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String categoryId = detailMap.get("category_id");
		String categoryInfo = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String coverGallery = detailMap.get("cover_gallery");
		String defaultLocation = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String imageHeight = detailMap.get("image_height");
		String imageWidth = detailMap.get("image_width");
		String lastUpdate = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
		String social_accounts = detailMap.get("social_accounts");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));

		// These fields, and in the next loop every detailMap entry, are written into the launch
		// intent. The favourites button later saves the intent's bundle values, so this copy is
		// what gets stored as a favourite.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());

		for (Iterator<?> it = detailMap.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}

		for (Iterator<?> it = Utils.getBundleValues(this).entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
		}

		// legacy_args is parsed from its own extra only while it is null, so it is kept across
		// later builds. A parse failure, including a missing extra, leaves an empty map.
		try {
			if (legacy_args == null) {
				legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		// This fallback reads legacy_args from inside the controller_args JSON, and runs only if
		// legacy_args is still null at this point.
		try {
			if (legacy_args == null) {
				controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
				legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object>();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		// A missing detail_context makes both maps empty rather than null; a missing style entry
		// is handled by the checks just below. Either way, the containsKey calls that follow
		// cannot hit null.
		try {

			detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
			rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");

		} catch (Exception ex) {
			ex.printStackTrace();
			detail_context = new LinkedTreeMap<String, Object>();
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}
		if (detail_context == null) {
			detail_context = new LinkedTreeMap<String, Object>();
		}
		if (rating_widget_styles == null) {
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}
		// Each optional block is taken only when detail_context has it, so a block set by an
		// earlier build stays when a later build lacks it. Any failure, such as a value that is
		// not a map, resets all of these to empty values.
		try {
			has_social_feed_build_params = (Utils.hasBundleValue(getIntent(), "social_feed_build_params")) || (detail_context.containsKey("social_feed_build_params"));
			has_related_contents_params = (Utils.hasBundleValue(getIntent(), "related_contents_params")) || (detail_context.containsKey("related_contents_params"));

			if (detail_context.containsKey("social_feed_build_params")) {
				social_feed_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_build_params");
			}
			if (detail_context.containsKey("social_feed_instagram_build_params")) {
				social_feed_instagram_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_instagram_build_params");
			}
			if (detail_context.containsKey("related_contents_params")) {
				related_contents_params = (LinkedTreeMap<String, Object>) detail_context.get("related_contents_params");
			}
			if (detail_context.containsKey("rating_control_build_params")) {
				rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
			}

			// If rating_control_build_params has rating_container_id "12" and detail_context has
			// "30", "12" is used. Without the first entry, "30" is used.
			if ((rating_control_build_params != null) && (rating_control_build_params.containsKey("rating_container_id"))) {
				rating_container_id = (String) rating_control_build_params.get("rating_container_id");
			} else if (detail_context.containsKey("rating_container_id")) {
				rating_container_id = (String) detail_context.get("rating_container_id");
			}
			if ((rating_control_build_params != null) && (rating_control_build_params.containsKey("rating_listings_container_id"))) {
				rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
			} else if (detail_context.containsKey("rating_listings_container_id")) {
				rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			rating_container_id = "";
			rating_listings_container_id = "";
			rating_control_build_params = new LinkedTreeMap<String, Object>();
			social_feed_build_params = new LinkedTreeMap<String, Object>();
			social_feed_instagram_build_params = new LinkedTreeMap<String, Object>();
			related_contents_params = new LinkedTreeMap<String, Object>();
		}
		// Final null guards, so the code below can call methods on these maps and ids.
		if (controller_args == null) {
			controller_args = new LinkedTreeMap<String, Object>();
		}
		if (legacy_args == null) {
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		if (detail_context == null) {
			detail_context = new LinkedTreeMap<String, Object>();
		}
		if (rating_container_id == null) {
			rating_container_id = "";
		}
		if (rating_listings_container_id == null) {
			rating_listings_container_id = "";
		}
		if (rating_control_build_params == null) {
			rating_control_build_params = new LinkedTreeMap<String, Object>();
		}
		// The flag is parsed as a number and is true when positive: "1" or "1.0" gives true, and
		// "0" gives false. A top-level controller_args value takes precedence over the one nested
		// in detail_context.
		if ((controller_args != null) && (controller_args.containsKey("form-requires-login"))) {
			formRequiresLogin = Float.parseFloat("" + controller_args.get("form-requires-login")) > 0;
		} else if ((detail_context != null) && (detail_context.containsKey("controller_args"))) {
			LinkedTreeMap<String, Object> _controller_args = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
			if ((_controller_args != null) && (_controller_args.containsKey("form-requires-login"))) {
				formRequiresLogin = Float.parseFloat("" + _controller_args.get("form-requires-login")) > 0;
			}
		}

		// Non-empty rating styles and build parameters are saved to the ObjectStore. When this
		// item has none, the copies stored by an earlier save are loaded instead, so the rating
		// widget can still be built.
		ObjectStore objectStore = new ObjectStore(this);
		if ((rating_widget_styles != null) && (rating_widget_styles.size() > 0)) {
			objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
		} else if (objectStore.getMap("rating_widget_styles", String.class, Object.class) != null) {
			rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) objectStore.getMap("rating_widget_styles", String.class, Object.class));
		}
		if ((rating_control_build_params != null) && (rating_control_build_params.size() > 0)) {
			objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
		} else if (objectStore.getMap("rating_control_build_params", String.class, Object.class) != null) {
			rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) objectStore.getMap("rating_control_build_params", String.class, Object.class));
		}
		// The item name is shown as navigation text unless the settings say the bar uses a logo.
		// With no app_navbar_uses_logo key, or a value of "NO" in any case, the name is shown.
		int color2 = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(name, color2);
		}

		// prepare bar for buy now, if needed
		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		// The pad id above is assigned before this call, so the value is already set when the call
		// runs.
		super.onCreateContentView();

		try {
			// The defaults are a margin of 10 and a border width of 2, plus the configured radius.
			// A full-width box setting of "yes" sets all three to zero.
			gps = new GPSTracker(getActivity());
			margin = 10;
			borderWidth = 2;
			borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				margin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}
			// Each colour is 0 when its setting is "clear" and is parsed otherwise. For the box
			// border, "clear" also sets borderAlpha to 0 instead of 255.
			titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
			imageBorderColor = IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color"));
			boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			// The background alpha setting is a fraction from 0 to 1, scaled to 0 to 255: "0.8"
			// gives Math.round(204.0) = 204.
			alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

			BitmapDrawable markerImg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_marker_svc_ico"), getActivity());
			boolean isLatEmpty = Utils.isEmpty(lat);
			boolean isLngEmpty = Utils.isEmpty(lng);

			// Coordinates count as missing when either one is empty, or when both are zero written
			// as "0", "0.0" or "0.00". Lat "0.0" with lng "12.5" is kept, because only a zero pair
			// counts.
			latLngEmpty = isLatEmpty || isLngEmpty || ((lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0")));

			// create containers
			RelativeLayout detail_container = (RelativeLayout) findViewById(R.id.detail_container);
			detail_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout text_container = (LinearLayout) findViewById(R.id.text_container);
			text_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Two drawables with the same settings are made, one per container, because each view
			// sets the bounds of its own background drawable.
			GradientDrawable d0 = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			GradientDrawable d1 = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);

			detail_container.setBackgroundDrawable(d0);
			text_container.setBackgroundDrawable(d1);

			// SHARE BUTTON ::
			LinearLayout share_button = (LinearLayout) findViewById(R.id.share_button);
			share_button.setVisibility(View.VISIBLE);
			shareBtn = new ClickableLayout(getActivity(), "share");
			shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

			final String finalURL = url;

			shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The share panel gets the first non-null URL from url, link_url_1,
					// link_url_2, website and app_link_android, in that order. The title is the
					// first non-null value from name, title and the two link names.
					String sharableURL = null;
					String sharableTitle = null;

					if (finalURL != null) {
						sharableURL = finalURL;
					} else if (link_url_1 != null) {
						sharableURL = link_url_1;
					} else if (link_url_2 != null) {
						sharableURL = link_url_2;
					} else if (website != null) {
						sharableURL = website;
					} else if (app_link_android != null) {
						sharableURL = app_link_android;
					}

					if (name != null) {
						sharableTitle = name;
					} else if (title != null) {
						sharableTitle = title;
					} else if (link_name_1 != null) {
						sharableTitle = link_name_1;
					} else if (link_name_2 != null) {
						sharableTitle = link_name_2;
					}

					HashMap<String, Object> socialInfoMap = new HashMap<String, Object>();

					if (uniqueid != null) {
						socialInfoMap.put("Id", uniqueid);
					}
					if (sharableURL != null) {
						socialInfoMap.put("Url", sharableURL);
					}
					if (sharableTitle != null) {
						socialInfoMap.put("Title", sharableTitle);
					}
					if (address != null) {
						socialInfoMap.put("Description", address);
					}
					if (image != null) {
						socialInfoMap.put("Image", image);
					}
					if (adMap != null) {
						socialInfoMap.put("adMap", adMap);
					}

					// sectionId and contentId are always set, and contentId is set even when
					// uniqueid is null; the other keys above are added only when non-null.
					socialInfoMap.put("sectionId", "poi");
					socialInfoMap.put("contentId", uniqueid);

					sharePanel = new SharePanel(POIDetailActivity.this);
					sharePanel.updateContents(socialInfoMap);
					sharePanel.open();
				}
			});
			// The container is cleared before the button is added, so a rebuild does not add a
			// second share button.
			share_button.removeAllViews();
			share_button.addView(shareBtn);

			// END SHARE BUTTON

			/*------------------------------------------------ CALL PHONE ---------------------------------------------------------*/
			LinearLayout phone_button = (LinearLayout) findViewById(R.id.contacts_button);
			// phone1 and phone3 get call buttons; phone2 is used for the Skype button further
			// down.
			if (!Utils.isEmpty(phone1)) {
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone1);
				phoneBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(POIDetailActivity.this, phone1);
					}
				});
				phone_button.addView(phoneBtn);
			}
			if (!Utils.isEmpty(phone3)) {
				phoneBtn3 = new ClickableLayout(getActivity(), "call");
				phoneBtn3.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone3);
				phoneBtn3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(POIDetailActivity.this, phone3);
					}
				});
				phone_button.addView(phoneBtn3);
			}
			/*------------------------------------------------ CALL PHONE ---------------------------------------------------------*/

			/*------------------------------------------------- EMAIL TO ----------------------------------------------------------*/
			if (!Utils.isEmpty(email1)) {

				emailBtn = new ClickableLayout(getActivity(), "email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
				emailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Opens a mailto address with ACTION_SENDTO. On a device with no
							// handler, ActivityNotFoundException is caught and the tap does
							// nothing.
							Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email1));
							Utils.copyBundleValue("isChild", true, email_intent);
							startActivity(email_intent);
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				});
				phone_button.addView(emailBtn);
			}
			/*------------------------------------------------ EMAIL TO ----------------------------------------------------------*/

			/*------------------------------------------------ OPEN WEB PAGE ---------------------------------------------------------*/
			if (!Utils.isEmpty(website)) {
				webBtn = new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
				webBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// The site opens in the web view controller that the controller
							// factory resolves, with the url and isChild extras.
							Intent websiteIntent = new Intent(POIDetailActivity.this,
									Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
							Utils.copyBundleValue("isChild", true, websiteIntent);
							Utils.copyBundleValue("url", website, websiteIntent);
							startActivity(websiteIntent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				phone_button.addView(webBtn);
			}
			/*------------------------------------------------ OPEN WEB PAGE ---------------------------------------------------------*/

			/*------------------------------------------------ SKYPE TO ---------------------------------------------------------*/
			if (!Utils.isEmpty(phone2)) {
				ClickableLayout skypeBtn = new ClickableLayout(getActivity(), "skype");
				skypeBtn.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);
				skypeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(getActivity(), phone2);
					}
				});
				phone_button.addView(skypeBtn);
			}

			/*------------------------------------------------ SKYPE TO ---------------------------------------------------------*/

			/*------------------------------------------------ FORM BUTTON ---------------------------------------------------------*/
			LinearLayout form_page_button = (LinearLayout) detailView.findViewById(R.id.form_page_button);
			// Cleared first, so rebuilding the screen does not stack form buttons.
			form_page_button.removeAllViews();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			layoutParams.setMargins(margin, 0, margin, 5);
			// one button per distinct request_section / request_type pair
			ArrayList<ConcurrentHashMap<String, String>> arraylist = new ArrayList<ConcurrentHashMap<String, String>>();
			// A form is skipped when an earlier added form has the same section and type, ignoring
			// case. Forms (poi, booking), (POI, Booking) and (poi, info) give two buttons. Each
			// label is button_name trimmed, or the book_now string when button_name is empty.
			boolean existed = false;
			ClickableLayout formPageBtn = null;
			for (ConcurrentHashMap<String, String> newMap : mForms) {
				for (ConcurrentHashMap<String, String> oldMap : arraylist) {
					if (newMap.get("request_section").equalsIgnoreCase(oldMap.get("request_section")) && newMap.get("request_type").equalsIgnoreCase(oldMap.get("request_type"))) {
						existed = true;
					}
				}
				if (existed == false) {
					String buttonName = Utils.isEmpty(newMap.get("button_name")) ? getString(R.string.book_now) : newMap.get("button_name").trim();

					formPageBtn = new ClickableLayout(getActivity(), "form");
					formPageBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonName);

					form_page_button.addView(formPageBtn);
					formPageBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each button captures its own form map, and switchActivity reads the
							// type and section from it.
							switchActivity(newMap);
						}
					});
					arraylist.add(newMap);
				}
				existed = false;
			}

			// The container is shown only when there is at least one form.
			if ((mForms != null) && (mForms.size() > 0)) {
				form_page_button.setVisibility(View.VISIBLE);
				if (formPageBtn != null) {
					formPageBtn.setVisibility(View.VISIBLE);
				}
			} else {
				form_page_button.setVisibility(View.GONE);
				if (formPageBtn != null) {
					formPageBtn.setVisibility(View.GONE);
				}
			}
			/*------------------------------------------------ FORM BUTTON ---------------------------------------------------------*/

			/*------------------------------------------------ ADD TO FAVORITES ---------------------------------------------------------*/
			LinearLayout add_to_favorites_button = (LinearLayout) findViewById(R.id.add_to_favorites_button);
			// The add button is left out when the item is already a favourite in section poi, or
			// when the screen was opened with a from_favorite value.
			boolean isFavouriteExist = (mDatabaseHelper.isFavoriteExist(uniqueid, "poi") || Utils.hasBundleValue(getIntent(), "from_favorite"));
			if (!isFavouriteExist) {
				addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
				addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
				addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Saves all intent bundle values as JSON; these include the detailMap
							// copy made earlier. The result decides between the added toast and
							// the already-exists toast.
							final boolean addedToFav = mDatabaseHelper
									.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "poi");
							if (addedToFav) {
								addedToFavToast();
							} else {
								existedInFavToast();
							}
						} catch (Resources.NotFoundException ex) {
							ex.printStackTrace();

						}
					}
				});
				add_to_favorites_button.addView(addFavouriteBtn);
			}
			/*------------------------------------------------ ADD TO FAVORITES ---------------------------------------------------------*/

			/*------------------------------------------------ OPEN LINK 1 ---------------------------------------------------------*/
			if ((link_name_1 != null) && (link_url_1 != null)) {
				ClickableLayout link_butNo1 = new ClickableLayout(getActivity(), "favorites");
				// the link name may be the key of a translated string resource
				String transCaption = link_name_1;
				// If no string resource matches the lower-cased, trimmed name, getIdentifier
				// returns 0, getString throws, and the raw name stays. A name " Menu " looks up a
				// resource called "menu".
				try {
					transCaption = getContext().getResources().getString(this.getContext().getApplicationContext().getResources().getIdentifier(link_name_1.toLowerCase().trim(), "string", getContext().getPackageName()));
				} catch (Exception ex) {
				}
				link_butNo1.setTexts(IPConstants.getKeySafely("icon_globe"), transCaption);
				final String finalLinkUrl0 = link_url_1;
				link_butNo1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent link1Intent = new Intent(POIDetailActivity.this,
								Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
						Utils.copyBundleValue("url", finalLinkUrl0, link1Intent);
						Utils.copyBundleValue("isChild", true, link1Intent);
						getContext().startActivity(link1Intent);
					}
				});
				add_to_favorites_button.addView(link_butNo1);
			}
			/*------------------------------------------------ OPEN LINK 1 ---------------------------------------------------------*/

			/*------------------------------------------------ SHOW LOCATION ON MAP ---------------------------------------------------------*/
			ClickableLayout route_button = new ClickableLayout(getActivity(), "directions");
			route_button.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
			final String sLat = lat;
			final String sLon = lng;
			route_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getGPS returns doubles that become strings, so a zero reading appears as
					// "0.0" and counts as unknown; only the destination is then sent. A device at
					// 45.1,9.2 gives daddr=<poi lat>,<poi lng>&saddr=45.1,9.2.
					try {
						double[] coordinates = getGPS();
						String slat = String.valueOf(coordinates[0]);
						String slon = String.valueOf(coordinates[1]);

						boolean fromUserHasNotAddress = (Utils.isEmpty(slat)) || (Utils.isEmpty(slon)) || (slat.equals("0") && slon.equals("0")) || (slat.equals("0.00") && slon.equals("0.00")) || (slat.equals("0.0") && slon.equals("0.0"));

						String uriString = "http://maps.google.com/maps?daddr=" + sLat + "," + sLon;
						if (!fromUserHasNotAddress) {
							uriString += "&saddr=" + slat + "," + slon;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
						Utils.copyBundleValue("isChild", true, intent);
						startActivity(intent);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
			// The route button is always added; its container is then hidden when the item has no
			// usable coordinates.
			LinearLayout parentOfBtnRoute = (LinearLayout) findViewById(R.id.route_button);
			parentOfBtnRoute.addView(route_button);
			if (latLngEmpty) {
				parentOfBtnRoute.setVisibility(View.GONE);
				route_button.setVisibility(View.GONE);
			} else {
				parentOfBtnRoute.setVisibility(View.VISIBLE);
				route_button.setVisibility(View.VISIBLE);
			}
			/*------------------------------------ SHOW LOCATION ON MAP ---------------------------------------------------------*/

			feedContainer = (LinearLayout) findViewById(R.id.feed);
			// A missing or unparsable social_feed leaves an empty map, which hides the feed button
			// below.
			try {
				feed_args = (HashMap<String, Object>) JSONParser.getInstance().parse(social_feed, HashMap.class);
			} catch (Exception ex) {
				ex.printStackTrace();
				feed_args = new HashMap<String, Object>();
			}

			try {

				if ((social_accounts != null) && (Utils.isNotEmpty(social_accounts))) {
					try {
						// Each account object is read by channel and screen_name, and when there
						// are several Instagram accounts the last one wins. A malformed array is
						// logged and leaves the account as it was.
						JSONArray acc = new JSONArray(social_accounts);
						for (int i = 0; i < acc.length(); i++) {
							JSONObject accItem = acc.optJSONObject(i);
							String channel = accItem.optString("channel");
							String userName = accItem.optString("screen_name");
							if (channel.equalsIgnoreCase("instagram")) {
								instagram_account = userName;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The feed button is built only when build parameters exist and the item has feed
			// data; otherwise the whole feed container is hidden.
			if (has_social_feed_build_params) {
				if ((feed_args != null) && (feed_args.size() > 0)) {
					ClickableLayout activities = new ClickableLayout(getActivity(), "activities");
					activities.setTexts(IPConstants.getKeySafely("app_std_last_activities_ico"), R.string.std_link_social_feed);

					activities.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The instance is android_segue_instance if present, else
							// segue_instance, passed through float to int, so "12.0" becomes "12".
							// If neither key exists, parsing null fails and instance stays null.
							// Without a feed_id or an instance, the tap hides the feed container
							// instead of navigating.
							String feed_id = feed_args.containsKey("feed_id") ? feed_args.get("feed_id").toString() : null;
							String instance = null;
							if (social_feed_build_params.size() > 0) {
								if (social_feed_build_params.containsKey("android_segue_instance")) {
									instance = social_feed_build_params.get("android_segue_instance").toString();
								} else if (social_feed_build_params.containsKey("segue_instance")) {
									instance = social_feed_build_params.get("segue_instance").toString();
								}
								try {
									instance = "" + (int) Float.parseFloat(instance);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

							if ((feed_id != null) && (instance != null)) {
								Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
								Utils.copyBundleValue("feed_id", feed_id, intent);
								intent.putExtra("isChild", true);
								// The page URL carries the app user id, section poi, the item id
								// and the current language code.
								intent.putExtra("url", "http://content.example/html/socialfeed/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=poi&contentid=" + poi_uniqueid + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&platform=android&client=web");
								Utils.copyBundleValue("isChild", true, intent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
							} else {
								feedContainer.setVisibility(View.GONE);
							}
						}
					});
					feedContainer.addView(activities);
					if ((instagram_account != null) && (Utils.isNotEmpty(instagram_account))) {

						ClickableLayout instagramBtn = new ClickableLayout(getActivity(), "activities_instagram");
						instagramBtn.setTexts(IPConstants.getKeySafely("app_std_instagram_ico"), R.string.std_link_instagram);
						instagramBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Uses the same instance rule as the feed button, but the intent
								// is requested even when no instance was found. The Instagram
								// profile URL is passed as its page.
								String instance = null;
								if (social_feed_instagram_build_params.size() > 0) {
									if (social_feed_instagram_build_params.containsKey("android_segue_instance")) {
										instance = social_feed_instagram_build_params.get("android_segue_instance").toString();
									} else if (social_feed_instagram_build_params.containsKey("segue_instance")) {
										instance = social_feed_instagram_build_params.get("segue_instance").toString();
									}
									try {
										instance = "" + (int) Float.parseFloat(instance);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
								intent.putExtra("isChild", true);
								intent.putExtra("url", "https://instagram.com/" + instagram_account);
								Utils.copyBundleValue("isChild", true, intent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
							}
						});
						feedContainer.addView(instagramBtn);
					}
				} else {
					feedContainer.setVisibility(View.GONE);
				}
			} else {
				feedContainer.setVisibility(View.GONE);
			}

			showMenuContainer = (LinearLayout) findViewById(R.id.showMenu);

			if (has_related_contents_params) {

				ClickableLayout relatedMenu = new ClickableLayout(getActivity(), "related_contents");
				relatedMenu.setTexts(null, R.string.std_link_show_menu);

				relatedMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The instance starts as "" and becomes null only when
						// related_contents_params has entries. An empty parameter block therefore
						// navigates with instance "", while a block that lacks both instance keys
						// hides the menu container on tap. relation_type and call_type default to
						// "".
						String relation_id = uniqueid;
						String instance = "";
						String relation_type = "";
						String call_type = "";
						if (related_contents_params.size() > 0) {
							instance = null;
							if (related_contents_params.containsKey("android_segue_instance")) {
								instance = related_contents_params.get("android_segue_instance").toString();
							} else if (related_contents_params.containsKey("segue_instance")) {
								instance = related_contents_params.get("segue_instance").toString();
							}
							try {
								instance = "" + (int) Float.parseFloat(instance);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if ((related_contents_params.size() > 0) && (related_contents_params.containsKey("relation_type"))) {
							relation_type = related_contents_params.get("relation_type").toString();
						}
						if ((related_contents_params.size() > 0) && (related_contents_params.containsKey("call_type"))) {
							call_type = related_contents_params.get("call_type").toString();
						}

						if ((relation_id != null) && (instance != null)) {
							Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
							Utils.copyBundleValue("relation_id", relation_id, intent);
							Utils.copyBundleValue("relation_type", relation_type, intent);
							intent.putExtra("isChild", true);
							// A call_type of "controller", in any case, leaves out the url extra;
							// every other call type passes a related list URL for this item.
							if (!call_type.equalsIgnoreCase("controller")) {
								intent.putExtra("url", "http://content.example/html/relatedproducts/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=poi&contentid=" + poi_uniqueid + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&platform=android&client=web");
							}
							Utils.copyBundleValue("isChild", true, intent);
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
						} else {
							showMenuContainer.setVisibility(View.GONE);
						}
					}
				});
				showMenuContainer.addView(relatedMenu);
			} else {
				showMenuContainer.setVisibility(View.GONE);
			}
			/*-------------------------------------------------------------------------------------------*/
			// title, subtitle, city and location icon
			TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);

			TextView tvCiviOraroAprtura = (TextView) findViewById(R.id.subtitle);
			tvCiviOraroAprtura.setTextColor(subTitleColor);

			TextView tvCity = (TextView) findViewById(R.id.city);
			tvCity.setTextColor(labelColor);
			final ImageView ivIconStreetView = (ImageView) detailView
					.findViewById(R.id.detail_icon_1);
			final AwesomeTextView tvIconStreetView = (AwesomeTextView) detailView
					.findViewById(R.id.detail_tvicon_1);
			// hasLabelImage chooses between an icon-font glyph, tinted with detailViewLabelColor
			// at size 12, and the marker image loaded earlier.
			if (!hasLabelImage) {
				ivIconStreetView.setVisibility(View.GONE);
				tvIconStreetView.setVisibility(View.VISIBLE);
				tvIconStreetView.setIcon(IPConstants
						.getKeySafely("icon_marker_location"));
				tvIconStreetView.setIconColor(detailViewLabelColor);
				tvIconStreetView.setIconSize(12);
			} else {
				tvIconStreetView.setVisibility(View.GONE);
				ivIconStreetView.setVisibility(View.VISIBLE);
				ivIconStreetView.setImageDrawable(markerImg);
			}

			MIAWebView addressView = (MIAWebView) detailView
					.findViewById(R.id.text);
			// A missing text entry is shown as an empty body.
			final String descriptionText =
					detailMap.get("text") == null ? "" : detailMap.get("text");

			// Address "Main St 1" and city "Springfield" give "MAIN ST 1, SPRINGFIELD". The comma
			// is added only when both parts are present.
			String address_str_0 = "";
			if ((address != null) && Utils.isNotEmpty(address)) {
				address_str_0 += address.toUpperCase();
			}
			if ((city != null) && Utils.isNotEmpty(city)) {
				if (address_str_0.length() > 0) {
					address_str_0 += ", ";
				}
				address_str_0 += city.toUpperCase();
			}

			// The description HTML is prefixed with CSS: a custom body font from the fonts
			// directory and its size when configured, and the FontAwesome asset font in every
			// case.
			String _html_string = "";
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				_html_string = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}" + "body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
			}
			_html_string = _html_string + "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
			addressView.loadDataWithBaseURL(null, _html_string + descriptionText, "text/html", "UTF-8", null);

			tvAddressText = (TextView) findViewById(R.id.address);

				tvAddressText.setTextColor(titleColor);

			tvAddressText.setText(address_str_0);

			tvTitle.setText(name);
			tvCiviOraroAprtura.setText(address == null ? "" : address.toUpperCase());
			tvCity.setText(city == null ? "" : city.toUpperCase());
			// A city that is null or a single character hides the city label and both location
			// icons.
			if ((city == null) || (city.length() <= 1)) {
				tvCity.setVisibility(View.GONE);
				tvIconStreetView.setVisibility(View.GONE);
				ivIconStreetView.setVisibility(View.GONE);
			}
			// The uppercase title setting overrides the plain name set just above, and a null name
			// becomes "".
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
				String _title_str_0 = name != null ? name.toUpperCase() : "";
				tvTitle.setText(_title_str_0);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
				Typeface typeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
				tvTitle.setTypeface(typeface);
				tvAddressText.setTypeface(typeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
				tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
			}
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
				Typeface typeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
				tvCiviOraroAprtura.setTypeface(typeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
				tvCiviOraroAprtura.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
			}
			if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
				Typeface typeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
				tvCity.setTypeface(typeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				Typeface typeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));
			}
			if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
				tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
			}

			// Only an empty text hides the text box; a null text leaves it visible.
			if ((text != null) && (text.length() == 0)) {
				text_container.setVisibility(View.GONE);
			}

			loadImageGallery(this, image, "");

		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(offlineBody, loadingDialog, "nodata");
		}
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);

		try {
			if (mVideoGallerys != null) {
				if (mVideoGallerys.size() > 0) {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					}
					if (findViewById(R.id.pic) != null) {
						findViewById(R.id.pic).setVisibility(View.VISIBLE);
					}
					HackyViewPager mViewPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					if (mViewPager != null) {
						// The adapter is created only on the first build. Later builds, such as
						// the reload after a photo upload, refresh the existing adapter.
						if (mViewPager.getAdapter() == null) {
							mViewPager.setAdapter(new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys));
						} else {
							mViewPager.getAdapter().notifyDataSetChanged();
						}
					}
				} else {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
					}
				}
			} else {
				if (findViewById(R.id.bottom_video_gallery_container) != null) {
					findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// The user photo gallery is shown only when photo has at least one element.
			if ((photo != null) && (photo.length != 0)) {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(this, photo, true);
			} else {
				userPhotoGallery.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The rating widget is rebuilt from the rating field that was just read from detailMap.
		updateRatingView();

		hideProgressDialog();

		UserCommentsView comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		// The comments view is keyed by section poi, the item id, instance "0" and the app user
		// id. Both listeners open the full comment thread, titled with detailMap's title as it is
		// at tap time.
		comments_view.setContent_id(poi_uniqueid);
		comments_view.setSection_id("poi");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		comments_view.setOnViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent commentsIntent = new Intent(mContext, UserCommentsActivity.class);
				commentsIntent.putExtra(UserCommentsActivity.SECTION_ID, "poi");
				commentsIntent.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
				commentsIntent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, commentsIntent);
				startActivity(commentsIntent);
			}
		});
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent commentsIntent = new Intent(mContext, UserCommentsActivity.class);
				commentsIntent.putExtra(UserCommentsActivity.SECTION_ID, "poi");
				commentsIntent.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
				commentsIntent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, commentsIntent);
				startActivity(commentsIntent);
			}
		});
		comments_view.setComments(comments);

		try {

			LinearLayout take_photo_button = (LinearLayout) findViewById(R.id.take_photo_button);

			if (take_photo_button != null) {
				take_photo_button.removeAllViews();
			}

			ClickableLayout cameraBtn = new ClickableLayout(getActivity(), "photos");
			cameraBtn.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
			take_photo_button.addView(cameraBtn);

			cameraBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uploading needs a non-empty session token; without one, the login controller
					// opens. A successful upload starts a new POIDetailTask, and its completion
					// rebuilds the whole screen.
					if ((SessionProvider.getSessionToken(POIDetailActivity.this) != null) && (SessionProvider.getSessionToken(POIDetailActivity.this).length() > 0)) {
						takePhoto(poi_uniqueid, "poi", imagePicker, new OnUploadListener() {
							@Override
							public void onUploadStarted() {

							}

							@Override
							public void onUploadFailed() {
								onUploadError();
							}

							@Override
							public void onUploadError() {
								hideProgressDialog();
								showErrorDialog(getString(R.string.upload_foto_error_message));
							}

							@Override
							public void onUploadSuccessful() {
								hideProgressDialog();
								poiDetailTask = new POIDetailTask(poi_uniqueid, true);
								String requestUrl = poiDetailTask.setupRequest();
								poiDetailTask.run(requestUrl);
							}

							@Override
							public void onUploadProgressed(int progress) {
							}
						});
					} else {
						Class cls = Factory.of(Controller.class).getControllerClass("LoginViewController");
						Intent login = new Intent(POIDetailActivity.this, cls);
						login.putExtra("isChild", true);
						startActivity(login);
					}
				}
			});
			// The camera button is shown only when the item data has a ugc_images key.
			take_photo_button.setVisibility(detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);

			LinearLayout map_container = (LinearLayout) findViewById(R.id.map_container);
			map_container.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null));
			if (latLngEmpty) {
				map_container.setVisibility(View.GONE);
			} else {
				try {
					final NiceSupportMapFragment fragment = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);

					// The map fragment's view is handed to the scroll container, which is a
					// MapScroller.
					mapView = fragment.getView();
					if (findViewById(R.id.location_main_scroll_container) != null) {
						((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
					}

					// Without usable Google Play services, the map view is hidden and the
					// library's error dialog is shown with request code 10. The map is set up only
					// on SUCCESS.
					final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
					if (status != ConnectionResult.SUCCESS) {
						if (mapView != null) {
							mapView.setVisibility(View.GONE);
						}
						GooglePlayServicesUtil.getErrorDialog(status, this, 10).show();
					} else {

						try {
							fragment.getMapAsync(new OnMapReadyCallback() {
								@Override
								public void onMapReady(GoogleMap map) {
									// The map view is hidden while the camera, marker and
									// listeners are set, and is shown again at the end of this
									// callback.
									googleMap = map;
									if ((mapView != null) && (googleMap != null)) {
										final String latText = lat;
										final String lngText = lng;
										final MapScroller mapScroller = (MapScroller) findViewById(R.id.location_main_scroll_container);

										// A transparent image over the map takes taps and passes
										// the item's coordinates to onMapClicked.
										ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
										transparentImageView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												onMapClicked(lat, lng);
											}
										});

										// Touches on the scroll container show the address text
										// and close the marker's info window. Returning false lets
										// the scroll view still handle the touch.
										mapScroller.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View arg0, MotionEvent arg1) {
												tvAddressText.setVisibility(View.VISIBLE);
												if (mMarker != null) {
													mMarker.hideInfoWindow();
												}
												return false;
											}
										});

										adjustBanner(mainScrolId);

										mapView.setVisibility(View.GONE);
										googleMap.getUiSettings().setZoomControlsEnabled(false);
										double latitude = Double.parseDouble(latText);
										double longitude = Double.parseDouble(lngText);
										LatLng cityLatLng = new LatLng(latitude, longitude);
										googleMap.moveCamera(CameraUpdateFactory.newLatLng(cityLatLng));

										// The pin drawable is scaled to 0.75 and tinted with the
										// app's primary colour before it becomes the marker icon.
										BitmapDrawable _pin = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
										Bitmap markerBitmap = BitmapUtils.bitmapDrawableToBitmap(_pin);
										markerBitmap = BitmapUtils.colorBitmap(markerBitmap, getResources().getColor(R.color.zentetix_color_primary));

										mMarker = googleMap.addMarker(new MarkerOptions().
												position(cityLatLng).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
										// The circle radius is in metres in the Maps API, so a 25
										// m ring is drawn around the pin before zooming to level
										// 15.
										CircleOptions circleOptions = new CircleOptions().center(cityLatLng)   //set center
												.radius(25);
										circleOptions.strokeColor(Color.LTGRAY);
										googleMap.addCircle(circleOptions);
										googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
										// Returning null from getInfoWindow makes the map use its
										// default window frame, filled with the view from
										// getInfoContents, which is built from address and city.
										googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
											@Override
											public View getInfoContents(Marker marker) {
												return (View) inflateMarkerView(address, city, null, marker)[0];
											}

											@Override
											public View getInfoWindow(Marker marker) {
												return null;
											}
										});
										// Tapping the map itself only brings back a hidden address
										// label.
										googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
											@Override
											public void onMapClick(LatLng latLng) {
												if ((tvAddressText != null) && (tvAddressText.getVisibility() == View.GONE)) {
													tvAddressText.setVisibility(View.VISIBLE);
												}
											}
										});
										googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
											@Override
											public void onInfoWindowClick(Marker infowindow) {
												try {
													// Tapping the info window starts directions the same
													// way as the route button: the item is the
													// destination, and the device position is the start
													// unless it reads as zero.
													double[] coordinates = getGPS();
													String slat = String.valueOf(coordinates[0]);
													String slon = String.valueOf(coordinates[1]);

													boolean fromUserHasNotAddress = (Utils.isEmpty(slat)) || (Utils.isEmpty(slon)) || (slat.equals("0") && slon.equals("0")) || (slat.equals("0.00") && slon.equals("0.00")) || (slat.equals("0.0") && slon.equals("0.0"));

													String uriString = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
													if (!fromUserHasNotAddress) {
														uriString += "&saddr=" + slat + "," + slon;
													}
													Intent infoWindowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
													Utils.copyBundleValue("isChild", true, infoWindowIntent);
													startActivity(infoWindowIntent);
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										});
										mapView.setVisibility(View.VISIBLE);
									}
								}
							});

						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Refreshes only the rating. It repeats the current detail request on a background thread,
	 * then on the main thread puts the first data row's rating into the rating field and redraws
	 * the widget. It does nothing when offline or when no POIDetailTask exists, as after an
	 * offline start.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

		private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... params) {
			data = null;
			if (haveNetConnection() && (poiDetailTask != null)) {
				String requestUrl = poiDetailTask.setupRequest();
				data = parseJSONWithMultiProducts(query(requestUrl));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (data != null) {
				try {
					ConcurrentHashMap<String, String> getDataHashMap = data.getDataArray().get(0);
					rating = getDataHashMap.get("rating");
					updateRatingView();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Sends a plain HTTP GET with a 5000 ms connect timeout and decodes the body as UTF-8. Any
		 * failure leaves the result "", and the client's connection manager is shut down in every
		 * case.
		 */
		private String query(String getUrl) {
			DefaultHttpClient client = new DefaultHttpClient();
			String content = "";
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
			HttpGet getCategoriesRequest = new HttpGet(getUrl);
			HttpResponse response = null;
			try {
				response = client.execute(getCategoriesRequest);
				if (response != null) {
					HttpEntity respEntity = response.getEntity();
					if (respEntity != null) {
						try {
							content = EntityUtils.toString(respEntity, "UTF-8");
						} catch (final Exception ex) {

						}
					}
				}
			} catch (Exception e1) {

			} finally {
				client.getConnectionManager().shutdown();
			}
			return content;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// This runs on every resume, including the first one after onCreate, so returning to
			// this screen re-reads the rating. The ds_data entry is removed from the ObjectStore
			// first, and any Throwable is logged.
			new ObjectStore(this).remove("ds_data");

			new RatingTask().execute();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the form directly unless login is required and there is no login token. In that case,
	 * a session map with more than one entry still counts as logged in. Otherwise the login
	 * controller opens with the request type, section and item id (defaults booking_basic and
	 * poi), plus the caller's Id and isInternalLink when both are present.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> form) {
		try {
			if (SettingsManager.getInstance() == null) {
				SettingsManager.createInstance(mContext);
			}
			if (formRequiresLogin && (!SessionProvider.haveLoginToken(POIDetailActivity.this))) {
				loginMap = SessionProvider.sessionManager(POIDetailActivity.this);

				if (loginMap.size() > 1) {
					startFormActivity(form);
				} else {
					try {

						String request_type = form.get("request_type");
						String request_section = form.get("request_section");
						Class cls = Factory.of(Controller.class).getControllerClass("LoginViewController");
						Intent login = new Intent(POIDetailActivity.this, cls);
						if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
							login.putExtra("Id", getIntent().getStringExtra("Id"));
							login.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
						}
						login.putExtra("fromParent", "NO");
						login.putExtra("root_activity", "POIDetailActivity");
						login.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
						login.putExtra("request_section", Utils.isEmpty(request_section) ? "poi" : request_section.trim());
						login.putExtra("request_item_id", poi_uniqueid);
						startActivity(login);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				startFormActivity(form);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the form screen only when the item id is non-empty, mForms has entries and the form
	 * map has at least two keys. Type and section are trimmed, or default to booking_basic and
	 * poi.
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> form) {
		try {

			Log("location_uniqid : " + poi_uniqueid);
			if (Utils.isNotEmpty(poi_uniqueid)) {
				Intent form_view = null;
				try {
					form_view = new Intent(POIDetailActivity.this, FormViewActivity.class);
					Utils.copyBundleValue("isChild", true, form_view);
					if ((mForms != null) && (mForms.size() > 0)) {
						if (form.size() >= 2) {
							String request_type = form.get("request_type");
							String request_section = form.get("request_section");
							form_view.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
							form_view.putExtra("request_section", Utils.isEmpty(request_section) ? "poi" : request_section.trim());
							form_view.putExtra("request_item_id", poi_uniqueid);
							startActivity(form_view);
						}
					}
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the rating widget from the rating JSON after each content build and each RatingTask
	 * refresh, which is why its two child containers are cleared first. The widget is shown only
	 * when the rating map, its container and the rating styles are all present and non-empty;
	 * otherwise the container is hidden.
	 */
	private void updateRatingView() {
		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
		LinearLayout rating_comments_view__container = (LinearLayout) findViewById(R.id.rating_comments_view);
		if ((rating_map != null) && (rating_map.size() > 0) && (rating_comments_view__container != null) && (rating_widget_styles != null) && (rating_widget_styles.size() > 0)) {
			rating_comments_view__container.setVisibility(View.VISIBLE);

			LinearLayout rating_view__container = (LinearLayout) rating_comments_view__container.findViewById(R.id.rating_view);
			if (rating_view__container != null) {
				rating_view__container.removeAllViews();
			}
			LinearLayout comments_view__container = (LinearLayout) rating_comments_view__container.findViewById(R.id.comments_view);
			if (comments_view__container != null) {
				comments_view__container.removeAllViews();
			}

			TextView rating_average_label = new TextView(POIDetailActivity.this);
			LinearLayout.LayoutParams __layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			__layout_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			rating_average_label.setLayoutParams(__layout_params);
			rating_average_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rating_average_label.setSingleLine(true);
			rating_average_label.setMaxLines(1);
			rating_average_label.setTag("ratingDescriptionLabel");
			int rating_votes_total_count;
			double average = 0;
			DecimalFormat df = new DecimalFormat("0.0");
			// Count and average are parsed from strings. The count goes through float, so "12.0"
			// gives 12, and missing values give 0.
			if ((rating_map.containsKey("count")) && (rating_map.get("count") != null)) {
				rating_votes_total_count = (int) Float.parseFloat(rating_map.get("count").toString());
			} else {
				rating_votes_total_count = 0;
			}
			if ((rating_map.containsKey("average")) && (rating_map.get("average") != null)) {
				average = Double.parseDouble(rating_map.get("average").toString());
			}
			// DecimalFormat uses the default locale. In a comma locale, 4.0 formats as "4,0" and
			// becomes "4"; a dot locale keeps "4.0". The label then reads, for example, the
			// localized rating word followed by "4.5/12".
			String rating_value_string = "" + df.format(average);
			if (rating_value_string.endsWith(",0")) {
				rating_value_string = rating_value_string.replace(",0", "");
			}
			rating_average_label.setText(getResources().getString(R.string.rating) + " " + rating_value_string + "/" + rating_votes_total_count);

			String rating_symbol_full_glyph = "";
			String rating_symbol_half_glyph = "";
			String rating_symbol_empty_glyph = "";
			// The defaults are five symbols of 20 by 20 with no spacing, and build parameters
			// override each one. These sizes are multiplied by the screen density, so 20 at
			// density 2.0 gives 40 px.
			int rating_symbols_count = 5;
			int rating_symbol_spacing = 0;
			int rating_symbol_width = 0;
			int rating_symbol_height = 0;
			float scale = getResources().getDisplayMetrics().density;
			rating_symbol_width = 20;
			rating_symbol_height = rating_symbol_width;
			Typeface typeface = null;

			if (rating_control_build_params != null) {
				typeface = (rating_control_build_params.containsKey("rating_symbol_font")) && (rating_control_build_params.get("rating_symbol_font") != null) ? FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString()) : null;
				rating_symbol_full_glyph = (rating_control_build_params.containsKey("rating_symbol_full_glyph")) && (rating_control_build_params.get("rating_symbol_full_glyph") != null) ? rating_control_build_params.get("rating_symbol_full_glyph").toString() : "";
				rating_symbol_half_glyph = (rating_control_build_params.containsKey("rating_symbol_half_glyph")) && (rating_control_build_params.get("rating_symbol_half_glyph") != null) ? rating_control_build_params.get("rating_symbol_half_glyph").toString() : "";
				rating_symbol_empty_glyph = (rating_control_build_params.containsKey("rating_symbol_empty_glyph")) && (rating_control_build_params.get("rating_symbol_empty_glyph") != null) ? rating_control_build_params.get("rating_symbol_empty_glyph").toString() : "";
				rating_symbols_count = (rating_control_build_params.containsKey("rating_symbols_count")) && (rating_control_build_params.get("rating_symbols_count") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString()) : rating_symbols_count;
				rating_symbol_spacing = (rating_control_build_params.containsKey("rating_symbol_spacing")) && (rating_control_build_params.get("rating_symbol_spacing") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString()) : rating_symbol_spacing;
				rating_symbol_width = (rating_control_build_params.containsKey("rating_symbol_width")) && (rating_control_build_params.get("rating_symbol_width") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString()) : rating_symbol_width;
				rating_symbol_height = (rating_control_build_params.containsKey("rating_symbol_height")) && (rating_control_build_params.get("rating_symbol_height") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString()) : rating_symbol_height;
			}

			LinearLayout rating_layout = new LinearLayout(POIDetailActivity.this);
			__layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			__layout_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			rating_layout.setLayoutParams(__layout_params);
			rating_layout.setOrientation(LinearLayout.HORIZONTAL);
			rating_layout.setTag("ratingControl");
			TextView[] stars = new TextView[rating_symbols_count];

			for(int idx = 0; idx < stars.length; idx++){
				stars[idx] = new TextView(POIDetailActivity.this);
				__layout_params = new LinearLayout.LayoutParams((int)(rating_symbol_width * scale), (int)(rating_symbol_height * scale));
				__layout_params.gravity = Gravity.CENTER;
				__layout_params.rightMargin = (int)(rating_symbol_spacing * scale);
				stars[idx].setLayoutParams(__layout_params);
				stars[idx].setGravity(Gravity.CENTER);
				stars[idx].setSingleLine(true);
				stars[idx].setMaxLines(1);
				stars[idx].setTypeface(typeface);
				rating_layout.addView(stars[idx]);
			}

			// A positive rating_message_view_on_top places the label before the stars; otherwise
			// it comes after them.
			if ((rating_control_build_params != null) && (rating_control_build_params.containsKey("rating_message_view_on_top")) && (Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0)) {
				rating_view__container.addView(rating_average_label);
				rating_view__container.addView(rating_layout);
			} else {
				rating_view__container.addView(rating_layout);
				rating_view__container.addView(rating_average_label);
			}

			// full glyphs first, then at most one half glyph, then empty glyphs
			int rating_full = (int) (average / 1);
			// With average 3.7 and five symbols, rating_full is 3 and (int)(7.4) = 7 minus 6 gives
			// rating_half 1: three full, one half, one empty. An average of 3.2 gives (int)(6.4) -
			// 6 = 0 halves and two empty symbols.
			int rating_half = (int) (average / 0.5) - (rating_full * 2);
			for(int idx = 0; idx < stars.length; idx++){
				if(idx < rating_full){
					stars[idx].setText(rating_symbol_full_glyph);
				} else if(idx < rating_full + rating_half){
					stars[idx].setText(rating_symbol_half_glyph);
				} else{
					stars[idx].setText(rating_symbol_empty_glyph);
				}
			}

			// Style keys match the tags set on the created views: "#" for the whole container,
			// ratingDescriptionLabel, ratingControl for each star, and the two comment labels
			// further down.
			if (rating_widget_styles.containsKey("#")) {
				MIAStyler.bindStyle(this, rating_comments_view__container, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
			}
			if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
				MIAStyler.bindStyle(this, rating_average_label, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
			}
			if (rating_widget_styles.containsKey("ratingControl")) {
				LinkedTreeMap<String, Object> ratingControl_style_map = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
				for(int idx = 0; idx < stars.length; idx++){
					MIAStyler.bindStyle(this, stars[idx], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ratingControl_style_map)));
				}
			}
			// leaveRatingContainer must have background-color and border-radius entries. Its
			// colour is passed for all three colour arguments of the comments box background,
			// which also gets 4 dp of padding.
			if (rating_widget_styles.containsKey("leaveRatingContainer")) {
				LinkedTreeMap<String, Object> leaveRatingContainer_style_map = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
				int backgroundColor = ColorParser.parseColor(leaveRatingContainer_style_map.get("background-color").toString());
				comments_view__container.setBackgroundDrawable(Utils.getCustomDrawable(POIDetailActivity.this, backgroundColor, backgroundColor, backgroundColor, 0.0f, Float.parseFloat(leaveRatingContainer_style_map.get("border-radius").toString()), 0));
				int padding = (int) (4 * scale);
				comments_view__container.setPadding(padding, padding, padding, padding);
			}

			TextView reviews_count_label = new TextView(POIDetailActivity.this);
			__layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			__layout_params.gravity = Gravity.CENTER;
			reviews_count_label.setLayoutParams(__layout_params);
			reviews_count_label.setGravity(Gravity.CENTER);
			reviews_count_label.setSingleLine(true);
			reviews_count_label.setMaxLines(1);
			reviews_count_label.setTag("reviewsCountLabel");

			reviews_count_label.setText(rating_votes_total_count + " " + getResources().getString(R.string.rating_count));

			TextView leave_rating_cta_label = new TextView(POIDetailActivity.this);
			__layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			__layout_params.gravity = Gravity.CENTER;
			leave_rating_cta_label.setLayoutParams(__layout_params);
			leave_rating_cta_label.setGravity(Gravity.CENTER);
			leave_rating_cta_label.setSingleLine(true);
			leave_rating_cta_label.setMaxLines(1);
			leave_rating_cta_label.setTag("leaveRatingCTALabel");

			leave_rating_cta_label.setText(getResources().getString(R.string.leave_your_own));
			comments_view__container.addView(reviews_count_label);
			comments_view__container.addView(leave_rating_cta_label);
			if (rating_widget_styles.containsKey("reviewsCountLabel")) {
				MIAStyler.bindStyle(this, reviews_count_label, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
			}
			if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
				MIAStyler.bindStyle(this, leave_rating_cta_label, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));
			}

			// user_has_rated is numeric like the other flags, and positive means rated. The value
			// is fixed into usedHasRated when the widget is built, so a click reflects the state
			// at the last rebuild.
			boolean user_has_rated = false;
			if ((rating_map.containsKey("user_has_rated")) && (rating_map.get("user_has_rated") != null)) {
				user_has_rated = Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0;
			}
			final boolean usedHasRated = user_has_rated;
			rating_view__container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);

					try {
						String token = SessionProvider.getSessionToken(POIDetailActivity.this);
						// If not yet rated and a session token exists, the rating form instance
						// opens with the content ids; with no token, login opens; if already
						// rated, a dialog says so. Any exception shows an error dialog instead.
						if (!usedHasRated) {

							if ((token != null) && (token.length() > 0)) {
								try {
									Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
									if ((rating_map.containsKey("content_id")) && (rating_map.get("content_id") != null)) {
										intent.putExtra("content_id", rating_map.get("content_id").toString());
									}
									if ((rating_map.containsKey("section")) && (rating_map.get("section") != null)) {
										intent.putExtra("section_id", rating_map.get("section").toString());
									}
									if ((rating_map.containsKey("content_type")) && (rating_map.get("content_type") != null)) {
										intent.putExtra("content_type", rating_map.get("content_type").toString());
									}
									intent.putExtra("isChild", true);
									// The form URL needs section and content_id in the rating map.
									// If either is missing, toString throws and the error dialog
									// is shown.
									intent.putExtra("url", "https://content.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token=" + SessionProvider.getSessionToken(mContext) + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
								} catch (Exception ex) {
									ex.printStackTrace();
									AlertDialog.Builder exception_builder = new AlertDialog.Builder(POIDetailActivity.this);
									exception_builder.setTitle(POIDetailActivity.this.getResources().getString(R.string.std_error_title));
									exception_builder.setPositiveButton(POIDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									exception_builder.show();
								}
							} else {
								Class cls = Factory.of(Controller.class).getControllerClass("LoginViewController");
								Intent login = new Intent(POIDetailActivity.this, cls);
								login.putExtra("isChild", true);
								startActivity(login);
							}
						} else {
							AlertDialog.Builder exception_builder = new AlertDialog.Builder(POIDetailActivity.this);
							exception_builder.setTitle(POIDetailActivity.this.getResources().getString(R.string.rating_already_left));
							exception_builder.setPositiveButton(POIDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							exception_builder.show();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						AlertDialog.Builder exception_builder = new AlertDialog.Builder(POIDetailActivity.this);
						exception_builder.setTitle(POIDetailActivity.this.getResources().getString(R.string.std_error_title));
						exception_builder.setPositiveButton(POIDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						exception_builder.show();
					}
				}
			});

			comments_view__container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);

					try {
						// The listings instance gets the content id, section and type under its
						// own extra names (section, contenttype, userid) plus a list URL. A
						// missing section or content_id ends in the error dialog.
						Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
						if ((rating_map.containsKey("content_id")) && (rating_map.get("content_id") != null)) {
							intent.putExtra("content_id", rating_map.get("content_id").toString());
						}
						if ((rating_map.containsKey("section")) && (rating_map.get("section") != null)) {
							intent.putExtra("section", rating_map.get("section").toString());
						}
						if ((rating_map.containsKey("content_type")) && (rating_map.get("content_type") != null)) {
							intent.putExtra("contenttype", rating_map.get("content_type").toString());
						}
						intent.putExtra("userid", POIDetailActivity.this.getResources().getString(R.string.user_id));
						intent.putExtra("isChild", true);
						intent.putExtra("url", "http://content.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
					} catch (Exception ex) {
						ex.printStackTrace();
						AlertDialog.Builder exception_builder = new AlertDialog.Builder(POIDetailActivity.this);
						exception_builder.setTitle(POIDetailActivity.this.getResources().getString(R.string.std_error_title));
						exception_builder.setPositiveButton(POIDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						exception_builder.show();
					}
				}
			});

		} else if (rating_comments_view__container != null) {
			rating_comments_view__container.setVisibility(View.GONE);
		}
		// A fromFavorites value of YES, in any case, hides the rating container after it is built.
		if (Utils.hasBundleValue(getIntent(), "fromFavorites") && (Utils.getBundleValue(getIntent(), "fromFavorites") != null)) {
			if (Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
				rating_comments_view__container.setVisibility(View.GONE);
			}
		}
	}
}
