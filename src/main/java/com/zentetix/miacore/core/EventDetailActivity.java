/*
 * Shows the detail screen for one event and wires its action buttons. onCreate merges the intent
 * extras and a parsed "context_args" JSON into detailMap, then starts EventsDetailRestAsyncTask.
 * That task loads the event from the REST service, or from the local events table when offline,
 * and its onPostExecute calls onCreateContentView on the UI thread. onCreateContentView builds
 * each section from detailMap and the app_settings styling keys: map, buttons, dynamic label rows,
 * body text, galleries, rating widget and comments. onResume runs RatingTask to refetch only the
 * rating and redraw the widget through updateRatingView, and tapping the location box runs
 * LocationDetailRestAsyncTask before opening the location screen.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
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
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailActivity extends PayPalPaymentActivity {
	/**
	 * Static handle to the latest created instance, handed out by getEventDetailActivity.
	 * onDestroy clears it only while it still points to the instance being destroyed, so an older
	 * screen closing does not wipe a newer screen's reference.
	 */
	private static EventDetailActivity eventActivity = null;
	/**
	 * Detail task started in onCreate and again after a successful photo upload. RatingTask reuses
	 * it only for its setupRequest URL, so while this is null RatingTask fetches nothing.
	 */
	private EventsDetailRestAsyncTask eventsDetailTask;
	/**
	 * Started by linkOpenListener, which cancels and replaces any previous one; onDestroy cancels
	 * it too.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;
	/**
	 * Event id sent as uniqid in the detail request and used as the content id for comments, photo
	 * uploads, forms and login redirects. onCreate resolves it from several sources and sets it to
	 * null if resolving throws.
	 */
	private String event_uniqueid = "";
    /**
     * Set from detailMap "location_id" only when the location box is made clickable; while it is
     * empty linkOpenListener starts no task.
     */
    private String locationUniqueID = "";
    /**
     * Guards against repeated taps on the location box: set true on the first tap and reset only
     * in LocationDetailRestAsyncTask.onPostExecute, so further taps are ignored while a lookup
     * runs.
     */
    private boolean btnIsClicked = false;
	/**
	 * Starts empty and has the capitalised address appended each time onCreateContentView runs
	 * with a non-empty address, rather than being replaced. It is shown under the map, used as a
	 * calendar location fallback, and its emptiness decides whether the marker gets a custom info
	 * window.
	 */
	private String fullAddress = "";
	private String locationName = "";
	/**
	 * Raw coordinate strings from detailMap, parsed with Double.parseDouble when the map is ready
	 * and used as the destination of the info-window route.
	 */
	private String mLat = "", mLng = "";
	private TextView tvAddressText;
	protected Marker mMarker;
	/**
	 * True when either coordinate is empty or both use the same zero spelling; onCreateContentView
	 * then hides the map container.
	 */
	private boolean isLatLngEmpty;
	private String mId;
	private HackyViewPager mPager;

	/**
	 * Box styling values, filled from app_settings in onCreateContentView. margin and borderWidth
	 * start at 10 and 2 there and, like borderRadius, drop to 0 when app_std_box_full_width is
	 * "yes".
	 */
	int margin = 0;
	int borderWidth = 0;
	int borderRadius = 0;
	int boxBgColor = 0;
	int labelColor = 0;
	int separatorColor = 0;
	/**
	 * Box background opacity on a 0 to 255 scale, derived from the fractional setting
	 * app_std_box_bg_alpha; for example 0.8 gives Math.round(0.8 * 255) = Math.round(204.0) = 204.
	 */
	int alpha = 0;
	int titleColor = 0;
	int subTitleColor = 0;
	int textColor = 0;
	int boxBorderColor = 0;
	/**
	 * 0 when the box border colour is "clear", otherwise 255.
	 */
	int borderAlpha = 0;
	LinearLayout mapContainer = null;
	String locationAdress = null;
	/**
	 * Event fields read in onCreateContentView; the date and hour strings feed the calendar
	 * button, where TimeDateUtils turns them into epoch milliseconds.
	 */
	String mUrl = null, mTitle = null, mLocation = null, mDescription = null, mImage = null, mDateStart = null, mDateStop = null, mHourStart = null, mHourStop = null;
	TextView tvTitle = null;
	TextView tvSubTitle = null;
	LinearLayout shareContainer = null;
	boolean isEmbededGalleryExisted = false;
	/**
	 * onCreateContentView declares a local of the same name, so loadImageGallery there receives
	 * the local value taken from detailMap, not this field.
	 */
	String image = null;
	/**
	 * JSON text of the event's rating object, taken from detailMap in onCreateContentView and
	 * replaced by RatingTask; updateRatingView parses it each time it draws.
	 */
	private String rating = "";

	/**
	 * Set when "form-requires-login" parses to a number above zero; for example "1" gives 1.0 > 0,
	 * so true, and "0" gives false. switchActivity uses it to decide whether to send the user to
	 * login before a form.
	 */
	boolean formRequiresLogin = false;
	/**
	 * Nested configuration maps parsed from intent extras in onCreateContentView; that method
	 * replaces any of them still null with an empty map, so later code can call containsKey on
	 * them without checks.
	 */
	LinkedTreeMap<String, Object>  legacy_args = null;
	LinkedTreeMap<String, Object>  controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params = null;

	/**
	 * Navigation instance ids used by the rating widget's click handlers to open the rating form
	 * and the ratings list; they are kept as empty strings when not configured.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";
	
	/**
	 * Comments widget found in the layout and configured at the end of onCreateContentView with
	 * this event's id and the "events" section.
	 */
	private UserCommentsView comments_view;
	private DownloadImagesTask downloadImageTask;
	View mapView = null;
	private MIAPhotoGallery userPhotoGallery;

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both maps start empty so that the id lookup and the updateDetailMap calls below still
		// work when reading the extras or parsing fails.
		HashMap<String, Object> intentMap = new HashMap<String, Object>();
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		try {
			intentMap = Utils.getBundleValues(getIntent());
			// When "context_args" is missing, toString throws and the catch leaves ctx as the
			// empty map, while intentMap keeps the extras already read.
			String rapidArgsJsonString = intentMap.get("context_args").toString();
			ctx = (HashMap<String, Object>) JSONParser.getInstance().parse(rapidArgsJsonString, HashMap.class);
			HashMapUtils.printObjectMap(ctx);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Published before any content is built, so getEventDetailActivity returns this screen
		// even while the detail request is still running.
		eventActivity = this;
		// detailView is the inflated root; onCreateContentView looks up the map container and web
		// view through it.
		detailView =  setContentView( R.layout.event_detail_view_layout, R.id.events_main_scroll_container);
		setScrollView();

		if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
		}


		if (getIntent().hasExtra("id")) {
			event_uniqueid = getIntent().getStringExtra("id");
		}
		// Precedence for the event id: "uniqueid" in the extras map, then a "uniqueid" string
		// extra, then "uniqueid" in the parsed context args, and finally the "id" extra. Every
		// branch assigns, and any exception here, such as a null map value, sets the id to null.
		try {
			if(intentMap.containsKey("uniqueid")) {
				event_uniqueid = intentMap.get("uniqueid").toString();
			} else if(getIntent().hasExtra("uniqueid")){
				event_uniqueid = getIntent().getStringExtra("uniqueid");
			}
			else if((ctx != null) && (ctx.containsKey("uniqueid"))){
				event_uniqueid = ctx.get("uniqueid").toString();
			}
			else{
				event_uniqueid = getIntent().getStringExtra("id");
			}
		} catch(Exception ex) {
			event_uniqueid = null;
		}
		// detailMap is reset so updateDetailMap builds a fresh map. ctx is merged after intentMap,
		// so for a key present in both the context-args value wins.
		detailMap = null;
		updateDetailMap(intentMap);
		updateDetailMap(ctx);

		// With an id, the scroll view stays hidden behind a progress dialog until the task's
		// onPostExecute calls onCreateContentView and shows it again. This method never calls
		// onCreateContentView itself.
		if (Utils.isNotEmpty(event_uniqueid)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
			String reqUrl = eventsDetailTask.setupRequest();
			// The request URL is also saved in preferences under "detail_view_url".
			mAppPreference.putString("detail_view_url", reqUrl);
			eventsDetailTask.run(reqUrl);
		}

		// The scroll container background comes from app settings whether or not a fetch was
		// started.
		if (findViewById(R.id.events_main_scroll_container) != null)
			findViewById(R.id.events_main_scroll_container).setBackgroundColor( ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));

	}

	/**
	 * Update view components.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreateContentView() {
		// Runs after EventsDetailRestAsyncTask has replaced detailMap, and again after each
		// refresh started by a photo upload; keys missing from detailMap give null locals.
		super.onCreateContentView();
		String address = detailMap.get("address");
		String alias= detailMap.get("alias");
		String category= detailMap.get("category");
		String category_id= detailMap.get("category_id");
		String category_info= detailMap.get("category_info");
		String city= detailMap.get("city");
		String color= detailMap.get("color");
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location= detailMap.get("default_location");
		String gallerypreview= detailMap.get("gallerypreview");
		String icon= detailMap.get("icon");
		String email1= detailMap.get("email1");
		String email2= detailMap.get("email2");
		String image= detailMap.get("image");
		String image_height= detailMap.get("image_height");
		String image_width= detailMap.get("image_width");
		String last_update= detailMap.get("last_update");
		final String lat= detailMap.get("lat");
		final String lng= detailMap.get("lng");
		String name= detailMap.get("name");
		String title= detailMap.get("title");
		String phone1= detailMap.get("phone1");
		String phone2= detailMap.get("phone2");
		String phone3= detailMap.get("phone3");
		rating= detailMap.get("rating");
		String social_feed= detailMap.get("social_feed");
		String suggestions= detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");

		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		
		// links
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));
		
		// Copies fetched fields back into the launching intent. The favorites button later
		// serialises Utils.getBundleValues(getIntent()), so the stored favorite contains the
		// fetched data; the loop below then copies every detailMap entry the same way.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());

		for(Entry<String, String> entry : detailMap.entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}
		
		// These intent values are only logged.
		HashMap<String, Object> intentValues = Utils.getBundleValues(this);
		
		for(Entry<String, Object> entry : intentValues.entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue()); 
		}
		
		// legacy_args is parsed from the "legacy_args" extra only while still null, so a second
		// run of this method keeps the first result; a parse failure leaves an empty map.
		try {
			if(legacy_args == null) {
				legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
			}
		} catch(Exception e) {
			e.printStackTrace();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		
		try {
			// Reached only when the first parse returned null without throwing; the nested
			// "legacy_args" inside the "controller_args" extra is used instead. After a successful
			// first step controller_args is left null here and becomes an empty map further down.
			if(legacy_args == null) {
				controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
				legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
			}
		} catch(Exception e) {
			e.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object>();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		
		// A missing map or one of the wrong type throws here, and both detail_context and
		// rating_widget_styles fall back to empty maps.
		try {
			detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
			rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
		} catch(Exception e) {
			e.printStackTrace();
			detail_context = new LinkedTreeMap<String, Object>();
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}
		
		
		try {
			if(this.detail_context.containsKey("rating_control_build_params")) {
				rating_control_build_params = (LinkedTreeMap<String, Object>) this.detail_context.get("rating_control_build_params");
			}
			
			// Container ids come first from rating_control_build_params and otherwise directly
			// from detail_context; for example, if only detail_context holds
			// "rating_container_id", that value is used.
			if(rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_container_id")) {
				rating_container_id = (String) rating_control_build_params.get("rating_container_id"); 
			} else if(this.detail_context.containsKey("rating_container_id")) {
				rating_container_id = (String) this.detail_context.get("rating_container_id");
			}
			
			if(rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_listings_container_id")) {
				rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id"); 
			} else if(this.detail_context.containsKey("rating_listings_container_id")) {
				rating_listings_container_id = (String) this.detail_context.get("rating_listings_container_id");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			rating_container_id = "";
			rating_listings_container_id = "";
			rating_control_build_params = new LinkedTreeMap<String, Object>();
		}
		
		// Normalises every config value to non-null, so the code below can call methods on these
		// maps without null checks.
		if(controller_args == null)
			controller_args = new LinkedTreeMap<String, Object>();
		if(legacy_args == null)
			legacy_args = new LinkedTreeMap<String, Object>();
		if(detail_context == null)
			detail_context = new LinkedTreeMap<String, Object>();
		if(rating_widget_styles == null)
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		
		if(rating_container_id == null)
			rating_container_id = "";
		
		if(rating_listings_container_id == null)
			rating_listings_container_id = "";
		
		if(this.rating_control_build_params == null)
			this.rating_control_build_params = new LinkedTreeMap<String, Object>();
		
		
		// The flag is read from controller_args first and otherwise from a nested
		// "controller_args" map inside detail_context. The value is stringified before parsing, so
		// a stored number such as 1.0 becomes "1.0" and parses cleanly.
		if(controller_args != null && controller_args.containsKey("form-requires-login")) {
			String requiresLogin = controller_args.get("form-requires-login") + "";
			formRequiresLogin = Float.parseFloat(requiresLogin) > 0;
		} else if(detail_context != null && detail_context.containsKey("controller_args")) {
			LinkedTreeMap<String, Object> conCtxMap = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
			if(conCtxMap != null && conCtxMap.containsKey("form-requires-login")) {
				String requiresLogin = conCtxMap.get("form-requires-login") + "";
				formRequiresLogin = Float.parseFloat(requiresLogin) > 0;
			}
		}
		
		// Rating styles and build params are persisted when this launch supplies them, and the
		// last persisted copy is restored when it does not. A screen opened without rating config
		// therefore reuses what an earlier launch stored.
		ObjectStore os = new ObjectStore(this);
		if(rating_widget_styles != null && rating_widget_styles.size() > 0) {
			os.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
		} else {
			if((Map<String, Object>)os.getMap("rating_widget_styles", String.class, Object.class) != null) {
				rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>)os.getMap("rating_widget_styles", String.class, Object.class));
			}
		}
		
		if(this.rating_control_build_params != null && this.rating_control_build_params.size() > 0) {
			os.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(this.rating_control_build_params));
		} else {
			if((Map<String, Object>)os.getMap("rating_control_build_params", String.class, Object.class) != null) {
				rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>)os.getMap("rating_control_build_params", String.class, Object.class));
			}
		}
		
		
		String pageTitle = detailMap.get("title");
		int navIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		// ableNavText runs when "app_navbar_uses_logo" is absent or equals "NO" ignoring case; any
		// other value keeps the logo.
		if( ! (IPConstants.app_settings.containsKey("app_navbar_uses_logo")  && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0  ) )
			ableNavText(pageTitle, navIconsColor);
		// The layout's buy-now pad view is recorded as the scroll view's bottom padding target.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		try {
			mId = Utils.parseObjectToString(detailMap.get("uniqueid"));
			// This tracker supplies the route origin used by the map's info-window click handler.
			gps = new GPSTracker(getActivity());
			margin = 10;
			borderWidth = 2;
			// If this parse or any later parse in the block throws, the remaining colours keep
			// their previous values, which on the first run are 0.
			borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				margin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}
			boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			separatorColor = IPConstants.getKeySafely("app_std_separator_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_separator_border_color"));
			// The fraction is scaled to 0 to 255 and rounded; for example 0.5 gives
			// Math.round(127.5) = 128.
			alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);
			titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 /* transparent */ : 255 /* must be visible */;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// check if we have lat lng
		boolean latLngValid = !(Utils.isEmpty(lat) || Utils.isEmpty(lng));
		latLngValid = latLngValid && ! (lat.equals("0") && lng.equals("0") );
		latLngValid = latLngValid && ! (lat.equals("0.00") && lng.equals("0.00") );
		latLngValid = latLngValid && ! (lat.equals("0.0") && lng.equals("0.0") );
		boolean hasLatLng = latLngValid;
		boolean noLatLng = ! hasLatLng;

		try {
			/* show sync bar */
			if (!haveNet){
				LinearLayout tvSyncHolder = (LinearLayout)findViewById(R.id.sync);
				tvSyncHolder.setVisibility(View.VISIBLE);

				LinearLayout layout = CustomSyncLayoutView.setSyncBarLayoutBG(tvSyncHolder, getActivity());
				TextView offline = (TextView) layout.findViewById(R.id.tvSync);
				TextView offlinetime = (TextView) layout.findViewById(R.id.tvSyncTime);
				offline = CustomSyncLayoutView.setCustomSyncBarText(offline, getActivity());
				offlinetime = CustomSyncLayoutView.setCustomSyncBarTime(offlinetime, getActivity());

				String syncDateTime = detailMap.get("insertdate");
				if(Utils.isEmpty(syncDateTime)){
					offline.setText(getString(R.string.last_synced_uncompleted));
					offlinetime.setVisibility(View.GONE);
					AwesomeTextView tvAlertIcon = (AwesomeTextView) layout.findViewById(R.id.tvAlertIcon);
					tvAlertIcon.setVisibility(View.VISIBLE);
					tvAlertIcon.setIconByKey("icon_warning_sign");
				}else{
					offline.setText(getString(R.string.last_synced_completed));
					offlinetime.setText(syncDateTime);
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }


		try {
			// The same validity check is repeated on the field copies mLat/mLng to set
			// isLatLngEmpty, which controls the map container below.
			mLat = detailMap.get("lat");
			mLng = detailMap.get("lng");
			latLngValid = ! (Utils.isEmpty(mLat) || Utils.isEmpty(mLng) );
			latLngValid = latLngValid && ! (mLat.equals("0") && mLng.equals("0") );
			latLngValid = latLngValid && ! (mLat.equals("0.00") && mLng.equals("0.00") );
			latLngValid = latLngValid && ! (mLat.equals("0.0") && mLng.equals("0.0") );
			isLatLngEmpty = ! latLngValid;
			// find separators
            findViewById(R.id.separator_1).setBackgroundColor(separatorColor);
            findViewById(R.id.separator_2).setBackgroundColor(separatorColor);
			/* We draw the top container */
			LinearLayout linlayout = (LinearLayout) findViewById(R.id.detail_container);
			// The top container and the map container get the same rounded box drawable built from
			// the styling values computed above.
			linlayout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null));

            tvAddressText = (TextView) findViewById(R.id.address);
			GradientDrawable addressD = CustomGradientDrawable.getShapedDrawable(0.0F, Color.WHITE, ColorParser.parseColor("e7e7e7"), 1, null);
			tvAddressText.setBackgroundDrawable(addressD);

			// map
			mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mapContainer.setLayoutParams(params);
			GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			mapContainer.setBackgroundDrawable(gd);
		} catch (Exception ex) { ex.printStackTrace(); }

		// show / hide map container
		try {
			// The map appears only when Utils.getVersionFromPackageManager returns 2, the
			// coordinates are valid, Google Play services is available and the device is online;
			// otherwise the container or the map view is hidden.
			if (Utils.getVersionFromPackageManager(mContext) != 2) {
				mapContainer.setVisibility(View.GONE);
			}

			else if (isLatLngEmpty) {
				mapContainer.setVisibility(View.GONE);
			}

			else {
				NiceSupportMapFragment fm = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
				mapView = fm.getView();
				int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
				if (returnCode != ConnectionResult.SUCCESS) {
					try {
						if(mapView!=null) mapView.setVisibility(View.GONE);
						// Shows Play services' own error dialog for the returned code, with 10 as
						// the request code.
						Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(returnCode, this, 10);
						errorDialog.show();
					} catch (Exception ex) { ex.printStackTrace(); }
				}
				else {
					try {
						if (haveNet) {
							// The map is configured in the ready callback, which runs later on the
							// UI thread, so this try block's catches do not cover code inside it.
							fm.getMapAsync(new OnMapReadyCallback() {
								@Override
								public void onMapReady(GoogleMap readyMap) {
									googleMap = readyMap;
									if ( mapView != null && googleMap != null){
										// A transparent image over the map takes the taps and
										// passes the event's coordinates to onMapClicked.
										MapScroller scrollView = (MapScroller) findViewById(R.id.events_main_scroll_container);
										ImageView transparentLayout = (ImageView) findViewById(R.id.transparent_image);
										transparentLayout.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												onMapClicked(lat, lng);
											}
										});
										// Any touch on the scroll view shows the address line
										// again and closes the marker's info window; returning
										// false lets the scroll view still handle the touch.
										scrollView.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												tvAddressText.setVisibility(View.VISIBLE);
												if ( mMarker != null) mMarker.hideInfoWindow();
												return false;
											}
										});
										adjustBanner(mainScrolId);
										// The map view is hidden during setup and made visible
										// again as the last step of this callback.
										mapView.setVisibility(View.GONE);
										googleMap.getUiSettings().setZoomControlsEnabled(false);
										String[] coordinates = {mLat, mLng};
										final double[] planettasks = {Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])};
										LatLng latlng = new LatLng(planettasks[0], planettasks[1]);
										googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
										// The pin drawable is scaled to 0.75 and tinted with the
										// primary colour before being used as the marker icon.
										BitmapDrawable bd = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
										Bitmap b = BitmapUtils.bitmapDrawableToBitmap(bd);
										// This color is used for coloring bitmap
										int color = getResources().getColor(R.color.zentetix_color_primary);
										Bitmap tintedBitmap = BitmapUtils.colorBitmap(b, color);
										mMarker = googleMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(tintedBitmap)));
										// Draws a 25 metre light-grey circle around the event and
										// zooms to level 15 after centring the camera on it.
										CircleOptions co = new CircleOptions().center(latlng).radius(25);
										googleMap.addCircle(co.strokeColor(Color.LTGRAY));
										googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));

										// Setting a custom info window adapter for the google map
										googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
											// Use default InfoWindow frame
											@Override
											public View getInfoWindow(Marker arg0) {
												return null;
											}

											// Defines the contents of the InfoWindow
											@Override
											public View getInfoContents(Marker arg0) {
												// inflateMarkerView gives back its first argument,
												// here null, when fullAddress is empty, and a null
												// from getInfoContents makes the map render its
												// default contents.
												Object[] infoValue =  inflateMarkerView(null, arg0);
												View v = (View) infoValue[0];
												tvAddressText.setVisibility(View.GONE);
												return v;
											}
										});
										
										googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
											
											@Override
											public void onMapClick(LatLng arg0) {
												if (tvAddressText != null && tvAddressText.getVisibility() == View.GONE){
													tvAddressText.setVisibility(View.VISIBLE);
												}
												
											}
										});

										// Setting a click event handler for the info window
										googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
											@Override
											public void onInfoWindowClick(Marker arg0) {
												try {
													if (Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)) {
														// Opens directions from the tracker's current
														// position to the event coordinates as an
														// ACTION_VIEW maps URL.
														final Intent geoRouteMap = new Intent(android.content.Intent.ACTION_VIEW,
																Uri.parse("http://maps.google.com/maps?" + "saddr="
																		+ gps.getLatitude() + "," + gps.getLongitude() + "&daddr=" + mLat + "," + mLng));
														startActivity(geoRouteMap);
													}
												} catch (ActivityNotFoundException e) {
													e.printStackTrace();
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										});
										mapView.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							if(mapView != null)
								mapView.setVisibility(View.GONE);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			/* get the information for content item */
			mTitle = detailMap.get("title");
			mLocation = detailMap.get("location_name") + " - " + locationAdress;
			mDescription = detailMap.get("subtitle");
			mImage = detailMap.get("image");
			mDateStart = detailMap.get("date");
			mDateStop = detailMap.get("date_stop");
			mHourStart = detailMap.get("hour");
			mHourStop = detailMap.get("hour_stop");
			// The capitalised address becomes locationAdress and is appended to fullAddress, which
			// the address line, the calendar entry and the marker window read later.
			locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));
			if (fullAddress != null) {
				if (Utils.isNotEmpty(locationAdress)) {
					fullAddress = fullAddress.concat(locationAdress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Final copies so the anonymous click listeners below can capture these values.
		final String fUrl = url;
		final String fName = name;
		final String fTitle = title;
		final String fAddress = address;
		final String fImage = image;
		final String fUniqueId = uniqueid;
		final String fLinkName1 = link_name_1;
		final String fLinkName2 = link_name_2;
		final String fLinkUrl1 = link_url_1;
		final String fLinkUrl2 = link_url_2;
		final String fAppLinkAndroid = app_link_android;
		final String fWebsite = website;
		
		
		/** For the share view button **/
		try {
			// The share button is rebuilt on every run; removeAllViews before adding keeps a
			// refresh from stacking duplicate buttons.
			shareContainer = (LinearLayout) findViewById(R.id.share_button);
			shareContainer.removeAllViews();
			shareContainer.setVisibility(View.VISIBLE);
			shareBtn = new ClickableLayout(getActivity(), "share");
			shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
			shareBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/** Resolve parameters **/
					String url = fUrl;
					if (url == null) {
						url = fLinkUrl1;
						if (url == null) {
							url = fLinkUrl2;
							if (url == null) {
								url = fWebsite;
								if (url == null) {
									url = fAppLinkAndroid;
								}
							}
						}
					}
					// The share title falls back through name, title, link_name_1 and then
					// link_name_2.
					String name = fName;
					if (name == null) {
						name = fTitle;
						if (name == null) {
							name = fLinkName1;
							if (name == null) {
								name = fLinkName2;
							}
						}
					}
					String description = fAddress;
					String image = fImage;

					/* create the content map */
					HashMap<String, Object> contentMap = new HashMap<String, Object>();
					// Only non-null values are put in the share content, except sectionId, which
					// is always "events", and contentId, which is added even when null.
					if (fUniqueId != null) contentMap.put("Id", fUniqueId);
					if (url != null) contentMap.put("Url", url);
					if (name != null) contentMap.put("Title", name);
					if (description != null) contentMap.put("Description", description);
					if (image != null) contentMap.put("Image", image);
					if (adMap != null) contentMap.put("adMap", adMap);
					contentMap.put("sectionId", "events");
					contentMap.put("contentId", fUniqueId);

					sharePanel = new SharePanel(EventDetailActivity.this);
					sharePanel.updateContents(contentMap);
					sharePanel.open();
				}
			});
			shareContainer.removeAllViews();
			shareContainer.addView(shareBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// take photo
			LinearLayout photoBtn = (LinearLayout) findViewById(R.id.take_photo_button);
			// The photo button is shown only when detailMap contains the key "ugc_images",
			// whatever its value.
			if(photoBtn != null)
				photoBtn.removeAllViews();
			
			ClickableLayout takePhotoBtn = new ClickableLayout(getActivity(), "photos");
			takePhotoBtn.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
			takePhotoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String session_id = SessionProvider.getSessionToken(EventDetailActivity.this);
					// Uploading needs a session token; without one the login controller is opened
					// as a child screen instead.
					if(session_id != null && session_id.length() > 0) {
						takePhoto(event_uniqueid, "events", imagePicker, new OnUploadListener() {
							@Override
							public void onUploadSuccessful() {
								hideProgressDialog();
								// After a successful upload a new detail task replaces
								// eventsDetailTask and refetches the event, which runs
								// onCreateContentView again and so also changes the URL RatingTask
								// uses.
								eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
								eventsDetailTask.run(eventsDetailTask.setupRequest());
							}
							
							@Override
							public void onUploadStarted() {
								
							}
							
							@Override
							public void onUploadProgressed(int uploadProgress) {
								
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
						});
					} else {
						Intent intent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
						intent.putExtra("isChild", true);
						startActivity(intent);
					}
				}
				
			});
			if(photoBtn != null) {
				photoBtn.addView(takePhotoBtn);
				
				photoBtn.setVisibility(detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);
			}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		// Add calendar button
		try {
			LinearLayout addCalendar = (LinearLayout) findViewById(R.id.add_calendar_button);
			addCalendar.removeAllViews();
			addCalendar.setVisibility(View.VISIBLE);
			addCalendarBtn = new ClickableLayout(getActivity(), "calendar");
			addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"), R.string.std_link_add_calendar);
			final String fTitle2 = title;
			final String fName2 = name;
			final String fLongDescription = text;
			addCalendarBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Asks for the calendar permission group and builds the event only if at
						// least one permission in it was granted.
						PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{Manifest.permission_group.CALENDAR}, new ResponseCallback() {
							@SuppressLint("InlinedApi")
							@Override
							public void onResponseReady(ArrayList<String> requestedGroups, ArrayList<Permission> grantedPermissions, ArrayList<Permission> autoGrantedPermissions) {
								if(grantedPermissions.size() > 0) {
									// A missing or one-character stop date takes the start date,
									// so a one-day event gets the same day for both ends.
									if ((mDateStop == null || mDateStop.length() <= 1) && (mDateStart != null && mDateStart.length() > 1))
										mDateStop = mDateStart;
									long startEpoch = TimeDateUtils.prepareDateToCalendar(mDateStart, mHourStart);
									long endEpoch = TimeDateUtils.prepareDateToCalendar(mDateStop, mHourStop);

									// Equal start and end times get a two-hour default length: 2 *
									// 60 * 60 * 1000 = 7,200,000 ms added to the start.
									if (startEpoch == endEpoch) {
										endEpoch = startEpoch + (2 * 60 * 60 * 1000);
									}

									// The event is not added again when the calendar already has
									// an event with this title on the same start day.
									if (!eventExists(startEpoch, endEpoch, mTitle)) {
										ContentValues vals = new ContentValues();
										// These values are used only for the direct insert below
										// and target calendar id 1.
										vals.put(CalendarContract.Events.CALENDAR_ID, 1);
										if (fTitle2 != null) {
											vals.put(CalendarContract.Events.TITLE, fTitle2);
										} else if (fName2 != null) {
											vals.put(CalendarContract.Events.TITLE, fName2);
										}

										if (fLongDescription != null) {
											vals.put(CalendarContract.Events.DESCRIPTION, fLongDescription);
										}
										if (locationAdress != null) {
											vals.put(CalendarContract.Events.EVENT_LOCATION, locationAdress);
										} else if (fullAddress != null) {
											vals.put(CalendarContract.Events.EVENT_LOCATION, fullAddress);
										}

										vals.put(CalendarContract.Events.DTSTART, startEpoch);
										vals.put(CalendarContract.Events.DTEND, endEpoch);
										vals.put(CalendarContract.Events.ALL_DAY, 0);
										vals.put(CalendarContract.Events.HAS_ALARM, 1);
										Uri uri = CalendarContract.Events.CONTENT_URI;

										try {
											Intent addCalendarIntent = new Intent(Intent.ACTION_INSERT)
													.setType("vnd.android.cursor.item/event")
													.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startEpoch)
													.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endEpoch)
													.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
													.putExtra(CalendarContract.Events.TITLE, fTitle2 != null ? fTitle2 : (fName2 != null ? fName2 : ""))
													.putExtra(CalendarContract.Events.DESCRIPTION, fLongDescription != null ? fLongDescription : "")
													.putExtra(CalendarContract.Events.EVENT_LOCATION, locationAdress != null ? locationAdress : (fullAddress != null ? fullAddress : ""))
													.putExtra(CalendarContract.Events.ALL_DAY, 0)
													.putExtra(CalendarContract.Events.HAS_ALARM, 1);

											// Insert directly when no calendar app can handle the intent
											if (getPackageManager().queryIntentActivities(addCalendarIntent, 0).size() != 0) {
												try {
													startActivity(addCalendarIntent);
												} catch (ActivityNotFoundException ex) {
													errorToAddCalendarToast();
													ex.printStackTrace();
												}
											} else {
												getContentResolver().insert(uri, vals);
												addedToCalendarToast();
											}
										} catch (Exception ex2) {
											errorToAddCalendarToast();
											ex2.printStackTrace();
										}
									} else {
										existsInCalendarToast();
									}
								}
							}
						});
					} catch(Exception ex) { ex.printStackTrace(); }
				}
			});
			addCalendar.addView(addCalendarBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Add fav
		try {
			LinearLayout addFavorites = (LinearLayout) findViewById(R.id.add_favorites_button);
			addFavorites.removeAllViews();
			// The add button is built only when this event is not yet a favorite and the intent
			// carries no "from_favorite" bundle value; in every other case the container is
			// hidden.
			if (!mDatabaseHelper.isFavoriteExist(mId, "events") && !Utils.hasBundleValue(getIntent(),"from_favorite")) {
				if (getIntent().hasExtra("from_favorite")) {
					if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
						addFavorites.setVisibility(View.GONE);
					}
				} else {
					addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
					addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
					addFavouriteBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Saves the whole intent bundle, which onCreateContentView filled
								// with the detail fields, as JSON under "events". A false result
								// shows the "already in favorites" toast.
								boolean ret = mDatabaseHelper.addFavorites(
										JSONUtils.HashMapToJSONObject(
												Utils.getBundleValues(getIntent())
										),
										"events"
								);
								if (ret) addedToFavToast(); else existedInFavToast();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					addFavorites.addView(addFavouriteBtn);
					addFavorites.setVisibility(View.VISIBLE);
				}
			} else {
				addFavorites.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/** For the call/web views. */
		try {
			String emailInfo = detailMap.get("email");
			String emailSubject = detailMap.get("title");
			String phoneInfo = detailMap.get("phone");
			String rawUrl = detailMap.get("url");
			LinearLayout ll = (LinearLayout) findViewById(R.id.contacts_button);
			ll.removeAllViews();
			final String mEmail = emailInfo, mEmailSubject = emailSubject, mPhone = phoneInfo;
			boolean isButtonsEmpty = true;
			// The container is shown when a phone, email or raw url exists, and hidden again at
			// the end if no button was actually added.
			if ( Utils.isNotEmpty(phoneInfo) || Utils.isNotEmpty(emailInfo) || Utils.isNotEmpty(rawUrl) ) {
				ll.setVisibility(View.VISIBLE);
			}

			// The phone button shows the number itself as its label and dials through
			// Utils.callPhone.
			if (!Utils.isEmpty(mPhone)) {
				isButtonsEmpty = false;
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone);
				phoneBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(EventDetailActivity.this, mPhone);
					}
				});
				ll.addView(phoneBtn);
			}

			if (!Utils.isEmpty(mEmail)) {
				isButtonsEmpty = false;
				emailBtn = new ClickableLayout(getActivity(), "email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
				emailBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							// Email opens a chooser for ACTION_SEND with the address and the event
							// title as subject.
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mEmail });
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
							startActivity(Intent.createChooser(emailIntent, getApplicationContext().getResources().getString(R.string.std_link_sendmail)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				ll.addView(emailBtn);
			}

			// The web button tests the url that was passed through Utils.urlBuilder, not rawUrl,
			// and opens it in the in-app web view controller as a child screen.
			if (Utils.isNotEmpty(url)) {
				isButtonsEmpty = false;
				webBtn = new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
				final String webUrl = url;
				webBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
							Utils.copyBundleValue("isChild", true, intent);
							Utils.copyBundleValue("url", webUrl, intent);
							startActivity(intent);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				ll.addView(webBtn);
			}

			if ( isButtonsEmpty ) {
				ll.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/** For the route view. */
		final String flat = lat;
		final String flng = lng;
        ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");
		routeButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
		routeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					double[] dlocationInfo = getGPS();
					String sourceLat = String.valueOf(dlocationInfo[0]);
					String sourceLng = String.valueOf(dlocationInfo[1]);
					/* No usable current coordinates - the maps app locates the user itself */
					boolean noOriginCoords = Utils.isEmpty(sourceLat) || Utils.isEmpty(sourceLng);
					noOriginCoords = noOriginCoords || ( sourceLat.equals("0") && sourceLng.equals("0") );
					noOriginCoords = noOriginCoords || ( sourceLat.equals("0.00") && sourceLng.equals("0.00") );
					noOriginCoords = noOriginCoords || ( sourceLat.equals("0.0") && sourceLng.equals("0.0") );

					/* set up target coordinates */
					String urlContent = "http://maps.google.com/maps?daddr=" + flat + "," + flng;
					if (! noOriginCoords ) {
						urlContent += "&saddr=" + sourceLat + "," + sourceLng;
					}

					final Intent geoMap = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlContent));
					Utils.copyBundleValue("isChild", true, geoMap);
					startActivity(geoMap);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		LinearLayout routeButtonLayout = (LinearLayout) findViewById(R.id.route_button);
		routeButtonLayout.removeAllViews();
		routeButtonLayout.addView(routeButton);
		/** Note : Hide route button under these conditions. */
		if (noLatLng) {
			routeButtonLayout.setVisibility(View.GONE);
			routeButton.setVisibility(View.GONE);
		} else {
			routeButtonLayout.setVisibility(View.VISIBLE);
			routeButton.setVisibility(View.VISIBLE);
		}

		try {
			// One form button is added per distinct map in mForms; equal maps are skipped through
			// localList. The label is the trimmed "button_name", or the book-now string when that
			// is empty.
			LinearLayout booknowLayout = (LinearLayout) findViewById(R.id.form_page_button);
			booknowLayout.removeAllViews();
			booknowLayout.setVisibility(View.GONE);
			ArrayList<ConcurrentHashMap<String, String>> localList = new ArrayList<ConcurrentHashMap<String, String>>();
			for (final ConcurrentHashMap<String, String> formMap : mForms) {
				if(localList.contains(formMap)) continue;
				String button_name;
				button_name = Utils.isEmpty(formMap.get("button_name")) ? getApplicationContext().getResources().getString(R.string.book_now) : formMap.get("button_name").trim();
				ClickableLayout bookNowBtn = new ClickableLayout(getActivity(), "form");
				bookNowBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), button_name);
				bookNowBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						switchActivity(formMap);
					}
				});

				booknowLayout.addView(bookNowBtn);
				localList.add(formMap);
			}
			booknowLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	
		try {
			tvTitle = (TextView) findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);
			tvSubTitle = (TextView) findViewById(R.id.subtitle);
			tvSubTitle.setTextColor(subTitleColor);


			// With the title overlay enabled, the title gets its own background and text colours,
			// overriding the colour set just above.
			if ( (IPConstants.app_settings.containsKey("app_detail_title_overlay")) && (IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("yes"))) {
				int overlayColor = IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color"));
				int textcolor = IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));
				tvTitle.setBackgroundColor(overlayColor);
				tvTitle.setTextColor(textcolor);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}


		try {
			/* Get the Custom Detail Section. */
			String jsonFromPref = getFromSharedPref();
			// Check if any valid data already exists
			if (Utils.isNotEmpty(jsonFromPref)) {
				// Convert this JSON string into an array of HashMaps.
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettings = parseOfflineJSON(jsonFromPref);
				// Create a new array for filtered values.
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filterDetailSettings = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				// Filtering the results and adding them to a new array.
				int detailSettingsSize = detailSettings.size();
				if ( detailSettingsSize > 0 ) {
					for (int i = 0; i < detailSettingsSize; i++) {
						ConcurrentHashMap<String, String> settingsMap = detailSettings.get(i);
						if ( (settingsMap.containsKey("field")) && (settingsMap.containsKey("active"))) {
							String fieldValue = settingsMap.get("field");
							String isActive = settingsMap.get("active");
							// Only populate those elements which are active and available with their specific values.
							if ( (Utils.isNotEmpty(fieldValue)) && (Utils.isNotEmpty(isActive)) ) {
								// An entry is kept only when "active" is "1" and its "field" names
								// a detailMap key whose value is non-empty and not "0".
								if ( isActive.equalsIgnoreCase("1") ) {
									// Check for the available key and value in the detail data.
									if ( detailMap.containsKey(fieldValue) ) {
										String checkValue = detailMap.get(fieldValue);
										if ( (Utils.isNotEmpty(checkValue)) && ( ! checkValue.equals("0")) ) {
											filterDetailSettings.add(settingsMap);
										}
									}
								}
							}
						}
					}
					// Using the filtered list to populate the details.
					LinearLayout labels_layout = (LinearLayout) findViewById(R.id.lables_layout);
					labels_layout.removeAllViews();
					// Ensuring that we don't have odd results
					int jsonLength = filterDetailSettings.size();
					int detailsLength = (jsonLength%2 == 1) ? jsonLength - 1 : jsonLength;
					detailsLength = (detailsLength/2);
					LayoutParams layoutParams;
					for ( int i = 0; i < detailsLength; i++ ) {
						// Row i shows kept entries 2i and 2i+1; for example, row 1 uses entries 2
						// and 3.
						int counter = 2*i;
						LinearLayout label_row = (LinearLayout) mLayoutInflater.inflate(R.layout.event_detail_labels_row, null);

						GradientDrawable gd = new GradientDrawable();
						if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_bg_color")) {
							String containerBgColor = IPConstants.getKeySafely("app_std_detail_dynamic_container_bg_color");
							if ( Utils.isNotEmpty(containerBgColor) ) {
								gd.setColor(ColorParser.parseColor(containerBgColor));
							}
						}

						if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
							String cornerRadius = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
							if ( Utils.isNotEmpty(cornerRadius) ) {
								// The corner radius and stroke width settings are parsed as
								// integers; a non-numeric value throws and ends the whole label
								// and location block.
								gd.setCornerRadius(Integer.valueOf(cornerRadius));
							}
						}

						int stroke = IPConstants.getKeySafely("app_detail_border_color_dynamic_container").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_border_color_dynamic_container"));			//Custom border color
						if (IPConstants.app_settings.containsKey("app_detail_border_width_dynamic_container")) {
							String width = IPConstants.getKeySafely("app_detail_border_width_dynamic_container");
							if (Utils.isNotEmpty(width)) {
								gd.setStroke(Integer.valueOf(width), stroke);
							}
						}
						// Apply 'GradientDrawable' to 'label_row' layout as background.
						if ( label_row != null ) {
							label_row.setBackgroundDrawable(gd);
						}


						View vSeparator = label_row.findViewById(R.id.vBar_middle);
						// The last row hides its bottom separators so there is no line below the
						// final pair.
						if ( i == (detailsLength-1) ) {
							View hSeparatorBottomLeft = label_row.findViewById(R.id.hBar_bottomLeft);
							hSeparatorBottomLeft.setVisibility(View.GONE);
							View hSeparatorBottomRight = label_row.findViewById(R.id.hBar_bottomRight);
							hSeparatorBottomRight.setVisibility(View.GONE);
						}

						/* We must get the label icon and text for this one. */
						TextView tvIconOne = (TextView) label_row.findViewById(R.id.text_icon_one);
						TextView tvLabelOne = (TextView) label_row.findViewById(R.id.tv_label_one);
						ConcurrentHashMap<String, String> settingsMapOne = filterDetailSettings.get(counter);
						for (Entry<String, String> entry:settingsMapOne.entrySet()) {
							if ( entry.getKey().equalsIgnoreCase("field") ) {
								String labelOne = entry.getValue().trim();
								// Pick the value from the detail map for this one.
								if ( detailMap.containsKey(labelOne) ) {
									String labelValue = detailMap.get(labelOne);
									if ( Utils.isNotEmpty(labelValue) ) {
										// Date format changes requirement
										if (labelOne.equalsIgnoreCase("date")) {
											labelValue = TimeDateUtils.formatDate(labelValue);
											tvLabelOne.setText(labelValue);
										}
										// Category and city are lower-cased and then
										// word-capitalised; for example "NEW YORK" becomes "New
										// York".
										if (labelOne.equalsIgnoreCase("category") || labelOne.equalsIgnoreCase("city")) {
											tvLabelOne.setText(WordUtils.capitalize(labelValue.toLowerCase()));
										} else {
											tvLabelOne.setText(labelValue);
										}
										tvLabelOne.setTextColor(labelColor);
									}
								}
							}
						}
						// To set the icon character.
						tvIconOne.setText(Html.fromHtml(Utils.getIconChar(settingsMapOne.get("icon_char"))));
						tvIconOne.setTypeface(webFont);
						// When an icon style key resolves to a style map, the icon gets size 20
						// and that map's colours, border width and corner radius.
						HashMap<String, String> hMap = StyleJSONParser.getStyleMap(settingsMapOne.get("icon_style_key"));
						if ( hMap.size() > 0 ) {
							tvIconOne.setTextSize(20);
							tvIconOne.setTextColor(ColorParser.parseColor(hMap.get("icon_color")));
							tvIconOne.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(hMap.get("bg_color")),
									ColorParser.parseColor(hMap.get("bg_color")), ColorParser.parseColor(hMap.get("border_color")),
									Float.parseFloat(hMap.get("border_width")), Float.parseFloat(hMap.get("corner_radius")), 0));
						}


						TextView tvIconTwo = (TextView) label_row.findViewById(R.id.text_icon_two);
						TextView tvLabelTwo = (TextView) label_row.findViewById(R.id.tv_label_two);
						ConcurrentHashMap<String, String> settingsMapTwo = filterDetailSettings.get(counter + 1);
						for (Entry<String, String> entry:settingsMapTwo.entrySet()) {
							if ( entry.getKey().equalsIgnoreCase("field") ) {
								String labelTwo = entry.getValue();
								// Pick the value from the detail map for this one.
								if ( detailMap.containsKey(labelTwo) ) {
									String labelValue = detailMap.get(labelTwo);
									if ( Utils.isNotEmpty(labelValue) ) {

										// The right column formats "date_stop" and capitalises
										// only "category". An empty value hides the right label.
										if (labelTwo.equalsIgnoreCase("date_stop")) {
											labelValue = TimeDateUtils.formatDate(labelValue);
											tvLabelTwo.setText(labelValue);
										}
										if (labelTwo.equalsIgnoreCase("category")) {
											String capitalText = WordUtils.capitalize(labelValue.toLowerCase());
											tvLabelTwo.setText(capitalText);
										} else {
											tvLabelTwo.setText(labelValue);
										}
										tvLabelTwo.setTextColor(labelColor);
									} else {
										tvLabelTwo.setVisibility(View.GONE);
									}
								}
							}
						}

						// To set the icon character.
						tvIconTwo.setText(Html.fromHtml(Utils.getIconChar(settingsMapTwo.get("icon_char"))));
						tvIconTwo.setTypeface(webFont);
						hMap = StyleJSONParser.getStyleMap(settingsMapTwo.get("icon_style_key"));
						if ( hMap.size() > 0 ) {
							tvIconTwo.setTextSize(20);
							tvIconTwo.setTextColor(ColorParser.parseColor(hMap.get("icon_color")));
							tvIconTwo.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(hMap.get("bg_color")),
									ColorParser.parseColor(hMap.get("bg_color")), ColorParser.parseColor(hMap.get("border_color")),
									Float.parseFloat(hMap.get("border_width")), Float.parseFloat(hMap.get("corner_radius")), 0));
						}

						/***************** Dynamic Styling *****************/
						if ((IPConstants.app_settings.containsKey("app_detail_label_color_dynamic_container")) &&
								(IPConstants.app_settings.containsKey("app_detail_label_size_dynamic_container"))) {
							String lblColor = IPConstants.getKeySafely("app_detail_label_color_dynamic_container");
							String lblSize = IPConstants.getKeySafely("app_detail_label_size_dynamic_container");
							if ( (Utils.isNotEmpty(lblColor)) && (Utils.isNotEmpty(lblSize)) ) {
								int labelTextColor = ColorParser.parseColor(lblColor);
								int size = Integer.valueOf(lblSize);
								if ( ((tvLabelOne != null) && (tvLabelOne.getVisibility() == View.VISIBLE)) ) {
									tvLabelOne.setTextColor(labelTextColor);
									tvLabelOne.setTextSize(size);
								}
								if ( ((tvLabelTwo != null) && (tvLabelTwo.getVisibility() == View.VISIBLE)) ) {
									tvLabelTwo.setTextColor(labelTextColor);
									tvLabelTwo.setTextSize(size);
								}
							}
						}

						if ( (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_separator_color")) ) {
							String separatorColor = IPConstants.getKeySafely("app_std_detail_dynamic_container_separator_color");
							if ( ((vSeparator != null) && (vSeparator.getVisibility() == View.VISIBLE)) ) {
								vSeparator.setBackgroundColor(ColorParser.parseColor(separatorColor));
							}
						}

						labels_layout.addView(label_row, i);
						layoutParams = (LayoutParams) label_row.getLayoutParams();
						// Rows get a side margin of 5 unless the full-width setting is something
						// other than "NO"; this local shadows the margin field.
						int margin = IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("NO") ? 5 : 0;
						layoutParams.setMargins(margin, 0, margin, 0);
					}
				}
			}

			final View topView = findViewById(R.id.topView);
			ClickableTextView locationNameView = (ClickableTextView) findViewById(R.id.location_name);
			ClickableTextView cityNameView = (ClickableTextView) findViewById(R.id.city_name);
			AwesomeTextView ivAddress = (AwesomeTextView) findViewById(R.id.city_icon);
			ImageView ivLink = (ImageView) findViewById(R.id.disclosure_icon);

			// show arrow icon
			ivLink.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"), getActivity()));

			boolean hideBox = false, filterLocation = false, filterCity = false;
			ivAddress.setIcon(IPConstants.getKeySafely("icon_marker_location"));
			ivAddress.setIconSize(13);
			// Styling
			int linkColor = getLinkTextColor();
			locationNameView.setTextColor(linkColor);
			cityNameView.setTextColor(linkColor);
			ivAddress.setIconColor(linkColor);
			String locID = "";
			// The location box is hidden when "location_id" is present but empty, or when
			// uniqueID, set by the detail task's constructor, is empty. Otherwise it becomes
			// clickable through linkOpenListener; without a "location_id" key it stays shown but
			// not clickable.
			if ( detailMap.containsKey("location_id") ) {
				locID = detailMap.get("location_id");
				if ( Utils.isNotEmpty(locID) ) {
					if ( ! StringUtils.isNotEmpty(uniqueID)) {
						hideBox = true;
					} else {
						locationUniqueID = locID;
						topView.setOnClickListener(linkOpenListener);
					}
				} else {
					hideBox = true;
				}
			}
            locationName = detailMap.get("location_name");
			String cityName = detailMap.get("city");
			if ( Utils.isNotEmpty(locationName) ) {
				locationNameView.setText(locationName.toUpperCase(Locale.getDefault()));
			} else {
				filterLocation = true;
                locationNameView.setVisibility(View.GONE);
			}

			if (Utils.isNotEmpty(cityName) ) {
				cityNameView.setText(Utils.capitalizeFirstLetters(cityName));
			} else {
				filterCity = true;
                ivAddress.setVisibility(View.GONE);
				cityNameView.setVisibility(View.GONE);
			}

			// Counts how many of location name and city are missing; when both are missing, the
			// location line shows the default link text instead.
			int filters = filterLocation ? 1 : 0;
			filters = filterCity ? (filters + 1) : filters;
			if ( filters == 2) {
                // Neither location nor city: show the default link text
                locationNameView.setVisibility(View.VISIBLE);
    			locationNameView.setText(getApplicationContext().getResources().getString(R.string.default_text_link_location));
			}

			if ( hideBox ) {
				topView.setVisibility(View.GONE);
			} else {
				/* Set background color. */
				if ( topView != null ) {
					// The visible box gets a pressed/normal background from setBackgroundDrawables
					// and optional link font and size settings.
					setBackgroundDrawables(topView);
				}
				// Font Handling
				if ((IPConstants.app_settings.containsKey("app_std_box_link_font_android"))) {
					String fontName = IPConstants.getKeySafely("app_std_box_link_font_android");
					FontManager fontManager = FontManager.getInstance(mContext);
					Typeface locationFont = fontManager.getFont(fontName);
					if (locationFont != null) {
						locationNameView.setTypeface(locationFont);
						cityNameView.setTypeface(locationFont);
					}
				}
				// Font Size
				if ((IPConstants.app_settings.containsKey("app_std_box_link_font_size"))) {
					// Font size is defined in SP units so that user can change font size from settings.
					locationNameView.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_box_link_font_size")));
				}
			}
		} catch (Exception ex) {
			try {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/* Prepare data for the wndTxt box. */
		try {
			// add address text
			tvAddressText.setTextColor(textColor);
			// The address line shows the accumulated fullAddress.
			tvAddressText.setText(fullAddress);

			MIAWebView wview = (MIAWebView) detailView.findViewById(R.id.text);
			String body = ( detailMap.get("text") == null) ? "" : detailMap.get("text");
			// With a custom body font configured, a CSS prefix loads that TTF from the app's fonts
			// directory and sets body text size in px. The FontAwesome face is added in every case
			// so icon glyphs in the HTML can render.
			String customFontTagBegin = IPConstants.app_settings.containsKey("app_std_text_box_font_android")
					? "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"
					+ PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android")
					+ ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>"
					: "";
			String customHtml = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
			wview.loadDataWithBaseURL(null, customFontTagBegin + customHtml + body, "text/html", "UTF-8", null );

			tvTitle.setText(detailMap.get("title"));
			tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));
			// Title uppercasing applies only when app_std_title_table_uppercase is "yes".
			if ((IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) && (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes"))) {
				tvTitle.setText(detailMap.get("title").toUpperCase());
			}
			// Font Handing
			if ((IPConstants.app_settings.containsKey("app_std_title_box_font_android"))) {
				String fontName = IPConstants.getKeySafely("app_std_title_box_font_android");
				FontManager fontManager = FontManager.getInstance(mContext);
				Typeface tf = fontManager.getFont(fontName);
				tvTitle.setTypeface(tf);
				tvAddressText.setTypeface(tf);
			}
			if ((IPConstants.app_settings.containsKey("app_std_title_box_size"))) {
				// Font size is defined in SP units so that user can change font size from settings.
				tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
			}
			// Sub title
			if ((IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))) {
				String fontName = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
				FontManager fontManager = FontManager.getInstance(mContext);
				Typeface tf = fontManager.getFont(fontName);
				tvSubTitle.setTypeface(tf);
			}
			if ((IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))) {
				// Font size is defined in SP units so that user can change font size from settings.
				tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
			}
			IPConstants.app_settings.containsKey("app_std_text_box_font_android");
			if ((IPConstants.app_settings.containsKey("app_std_text_box_size"))) {
				// Font size is defined in SP units so that user can change font size from settings.
				tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
			}
			// A zero-length subtitle hides the subtitle view.
			if (detailMap.get("subtitle").length() == 0) {
				tvSubTitle.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		/* set the video gallery */
		try {
			if (mVideoGallerys != null) {
				if (mVideoGallerys.size() > 0) {
					if ( findViewById(R.id.bottom_video_gallery_container) != null )
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);

					if(findViewById(R.id.pic) != null)
						findViewById(R.id.pic).setVisibility(View.VISIBLE);

					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					// The video pager's adapter is created only once; later runs just notify it of
					// changed data.
					if (mPager != null && mPager.getAdapter() == null) {
						EmbededVideoGalleryPagerAdapter adapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(adapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}
				}
				else {
					if ( findViewById(R.id.bottom_video_gallery_container) != null )
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			} else {
				if ( findViewById(R.id.bottom_video_gallery_container) != null )
					findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			LinearLayout pb = (LinearLayout) findViewById(R.id.id_progressBar);
			pb.setVisibility(View.GONE);
			// Load the bottom image
			loadImageGallery(eventActivity, image, "");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// User photos are shown only when the photo array is non-empty.
			if((photo != null) && (photo.length != 0)) {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(this, photo, true);
			} else {
				userPhotoGallery.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
		// The rating widget is drawn from the rating string read earlier in this method;
		// RatingTask redraws it later with fresher data.
		updateRatingView();
		hideProgressDialog();
		
		// The comments widget is set up for section "events", instance "0" and this event's id
		// before init is called.
		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(event_uniqueid);
		comments_view.setSection_id("events");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		
		// The widget's own click and a click on a comment both open the comments screen for this
		// event, with the event title as thread name.
		comments_view.setOnViewClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "events");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);
				startActivity(intent);
			}
		});
		
		comments_view.setOnCommentClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "events");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);
				startActivity(intent);
			}
		});
		
		comments_view.setComments(comments);
	}

	/** Checks whether an event with this title already exists in the calendar on the start day. */
	private boolean eventExists(long startEpoch, long endEpoch, String title) {
		// Reads every event in the calendar provider and returns true on the first one whose title
		// equals the given title and whose start (column index 3) falls on the same date as
		// startEpoch per TimeDateUtils.getDate.
		Cursor mEventCursor = getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "calendar_id", "title", "description", "dtstart", "dtend", "eventLocation" }, null, null, null);
		mEventCursor.moveToFirst();
		String[] eventTitles = new String[mEventCursor.getCount()];
		for(int i = 0; i < eventTitles.length; i++) {
			if(mEventCursor.getString(1).equals(title) && TimeDateUtils.getDate(Long.parseLong(mEventCursor.getString(3))).equals(TimeDateUtils.getDate(startEpoch))) {
				return true;
			}
			mEventCursor.moveToNext();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Returns the instance stored in onCreate, or null once it has been destroyed.
	 */
	public static EventDetailActivity getEventDetailActivity() {
		return eventActivity;
	}
	
	/** Detects which section should be executed. */
	private void switchActivity(ConcurrentHashMap<String, String> formMap) {
		try {
			// Initialising the SettingsManager for the internal login.
			if ( SettingsManager.getInstance() == null ) {
				SettingsManager.createInstance(mContext);
			}
			SettingsManager.getInstance().getControllerParam("EventsViewPagerActivity", "has_internal_login");
			// When the form needs login and no login token exists, a session map with more than
			// one entry still counts as logged in and opens the form. Otherwise the login
			// controller is opened with request type, section and item id so it can return to this
			// form.
			if ((formRequiresLogin == true) && ( ! SessionProvider.haveLoginToken(this))) {
				loginMap = SessionProvider.sessionManager(this);
				if (loginMap.size() > 1) {
					startFormActivity(formMap);
				} else {
					try {
						String request_type = formMap.get("request_type");
						String request_section = formMap.get("request_section");
						// Form requires login before it can be appeared.
						Intent intent = new Intent(this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
						// Id and isInternalLink are forwarded to login only when both extras
						// exist.
						if ((getIntent().hasExtra("Id")) && (getIntent().hasExtra("isInternalLink"))) {
							intent.putExtra("Id", getIntent().getStringExtra("Id"));
							intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
						}
						intent.putExtra("fromParent", "NO");
						intent.putExtra("root_activity", "EventDetailActivity");
						// Missing form values default to request type "booking_basic" and section
						// "events"; present values are trimmed.
						intent.putExtra("request_type", (Utils.isEmpty(request_type)) ? "booking_basic" : request_type.trim());
						intent.putExtra("request_section", (Utils.isEmpty(request_section)) ? "events" : request_section.trim());
						intent.putExtra("request_item_id", event_uniqueid);
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				startFormActivity(formMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try {
			// A form opens only with a known event id, a non-empty mForms and a form map holding
			// at least two entries.
			if (Utils.isNotEmpty(event_uniqueid)) {
				try {
					final Intent formIntent = new Intent(this, FormViewActivity.class);
					if ((mForms != null) && (mForms.size() > 0)) {
						if (formMap.size() >= 2 ) {
							String request_type = formMap.get("request_type");
							String request_section = formMap.get("request_section");
							formIntent.putExtra("request_type", (Utils.isEmpty(request_type)) ? "booking_basic" : request_type.trim());
							formIntent.putExtra("request_section", (Utils.isEmpty(request_section)) ? "events" : request_section.trim());
							formIntent.putExtra("request_item_id", event_uniqueid);
							startActivity(formIntent);
						}
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class EventsDetailRestAsyncTask extends AsyncTask {
		private String eventUniqueId = "";

		/**
		 * Besides storing the id for the request, the constructor writes it into the activity's
		 * uniqueID, which onCreateContentView checks before making the location box clickable.
		 */
		EventsDetailRestAsyncTask(String uniqueID, boolean useServiceProducts) {
			// note : we set promptLoader false and handle the rest manually.
			super(getActivity(), false);
			EventDetailActivity.this.uniqueID = uniqueID;
			eventUniqueId = uniqueID;
		}

		@Override
		protected Void doInBackground(String... params) {
			MultiProductObject prd = null;
			Logger.onChannel(Channel.DEBUG,"# DETAIL URL: " + params[0]);
			if (haveNet) {
				String data = queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog);
				prd = parseJSONWithMultiProducts(data);
				// set the detail map
				detailMap = new ConcurrentHashMap<String, String>();
				productMap = new ConcurrentHashMap<String, String>();
				if (prd != null) {
					if (prd.getDataArray().size() > 0) {
						try {
							detailMap.putAll(prd.getDataArray().get(0));
							productMap.putAll(prd.getProductsArray().get(0));

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Comments come from the row's "comments" JSON, and all data rows are
						// stored in the local "app_events" table for offline use.
						String commentsJSON = detailMap.get("comments");
						getComments(commentsJSON);
						mDatabaseHelper.createOrUpdate(prd.getDataArray(), mGalleryImages, "app_events", "yes");
					}
				}
			} else {
				// Load the stored copy of the event
				Cursor detailCursor = null;
				// Offline, the event is read from the local events table. If no row is found,
				// detailMap keeps the values merged from the intent in onCreate.
				if (eventUniqueId != null) {
					if (eventUniqueId.trim().length() != 0) {
						detailCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_EVENTS, eventUniqueId);
						if (detailCursor.getCount() > 0) {
							detailCursor.moveToFirst();

							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jD = converter(detailCursor);
							detailMap = new ConcurrentHashMap<String, String>();
							productMap = new ConcurrentHashMap<String, String>();
							if (jD != null)
								if (jD.size() > 0) {
									detailMap = jD.get(0);
								}
						}
					}
				}
				Utils.manageCursor(detailCursor);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Back on the UI thread, the content is built from the new detailMap and the hidden
			// scroll view is shown.
			super.onPostExecute(v);
			onCreateContentView();
			mScrollView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArrayList) {
		}

		@Override
		public String setupRequest() {
			// The URL is the "getevents" base plus uniqid, request_type, currency and
			// app_version=2, with a token appended only when a session token exists. A missing
			// request_type extra is concatenated as the text "null".
			String baseDomain = getBaseUrl("getevents");
			String typeStr = getIntent().getStringExtra("request_type");
			return baseDomain + "&uniqid=" + eventUniqueId + "&request_type=" + typeStr + "&currency=" + getDefCurrency() + "&app_version=2"
					+ ( ( SessionProvider.getSessionToken(EventDetailActivity.this.mContext) != null && SessionProvider.getSessionToken(EventDetailActivity.this.mContext).length() > 0)?
					(
							"&token=" + SessionProvider.getSessionToken(EventDetailActivity.this.mContext)
					):""
					)
				;
		}
	}

	/**
	 * Reads the stored settings JSON that holds the detail_settings array.
	 */
	private String getFromSharedPref() {
		return AppPreference.getInstance(mContext).getString("last_settings_json");
	}

	/* For parsing the custom settings JSON. */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseOfflineJSON(String data) {
		// Returns each detail_settings element as a map of string values (optString turns numbers
		// into text), an empty list when the keys are absent, and null when the JSON cannot be
		// parsed.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> Mapslist = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			Iterator<?> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String tk = (String) keys.next();
				if (tk.equalsIgnoreCase("settings")) {
					JSONObject tjParent = jsonObject.getJSONObject("settings");
					Iterator<?> keys2 = tjParent.keys();
					while (keys2.hasNext()) {
						String tk2 = (String) keys2.next();
						if (tk2.equalsIgnoreCase("detail_settings")) {
							JSONArray tja = tjParent.getJSONArray("detail_settings");
							if (tja != null)
								if (tja.length() > 0) {
									for (int j = 0; j < tja.length(); j++) {
										JSONObject tjObject = tja.getJSONObject(j);
										Iterator<?> tkeys = tjObject.keys();
										ConcurrentHashMap<String, String> Maps = new ConcurrentHashMap<String, String>();
										while (tkeys.hasNext()) {
											String k = (String) tkeys.next();
											String v = tjObject.optString(k);
											Maps.put(k, v);
										}
										Mapslist.add(Maps);
									}
								}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return Mapslist;
	}

	@SuppressLint("InflateParams")
	private Object[] inflateMarkerView(View v, Marker arg0) {
		Object results[] = {v, arg0};
		try {
			if (Utils.isNotEmpty(fullAddress)) {
				/* Getting view from the layout file info_current_location.xml */
				View markerInfo = mLayoutInflater.inflate(R.layout.info_current_location, null);
				String fontName;
				FontManager fontManager;
				/* Flag (if it exists) */
				TextView tvFlag = (TextView) markerInfo.findViewById(R.id.ivAddress);
				tvFlag.setVisibility(View.VISIBLE);
				// Title
				TextView tvPlaceTitle = (TextView) markerInfo.findViewById(R.id.currentPlaceTitle);
				// The place title uses the location name in upper case with the table title
				// styling, and is hidden when there is no name.
				if ( Utils.isNotEmpty(locationName) ) {
					tvPlaceTitle.setText(locationName.toUpperCase());
					if ((IPConstants.app_settings.containsKey("app_std_title_table_size"))) {
						// Font size is defined in SP units so that user can change font size from settings.
						tvPlaceTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
					}
					if ((IPConstants.app_settings.containsKey("app_std_title_table_color"))) {
						tvPlaceTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
					}
					if ((IPConstants.app_settings.containsKey("app_std_title_table_font_android"))) {
						fontName = IPConstants.getKeySafely("app_std_title_table_font_android");
						fontManager = FontManager.getInstance(mContext);
						Typeface tf = fontManager.getFont(fontName);
						tvPlaceTitle.setTypeface(tf);
					}
				} else {
                    tvPlaceTitle.setVisibility(View.GONE);
				}

				// Snippet info
				TextView tvLocationAddress = (TextView) markerInfo.findViewById(R.id.currentLocaionAddress);
				if ( Utils.isNotEmpty(fullAddress) ) {
					tvLocationAddress.setText(fullAddress);
					if ((IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))) {
						tvLocationAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
					}
					if ((IPConstants.app_settings.containsKey("app_std_subtitle_table_color"))) {
						tvLocationAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
					}
					if ((IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android"))) {
						fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
						fontManager = FontManager.getInstance(mContext);
						Typeface tf = fontManager.getFont(fontName);
						tvLocationAddress.setTypeface(tf);
					}
				} else {
                    tvLocationAddress.setVisibility(View.GONE);
				}

				TextView tvPointer = (TextView) markerInfo.findViewById(R.id.disclosure_icon);
				tvPointer.setVisibility(View.VISIBLE);
				/* Loading icons */
				if (webFont != null) {
					tvFlag.setTypeface(webFont);
					tvPointer.setTypeface(webFont);
					tvFlag.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					tvPointer.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					tvFlag.setTextSize(20);
					tvPointer.setTextSize(20);
					// To set the icon character.
					tvFlag.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
					tvPointer.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
				}

				results[0] = markerInfo;
				results[1] = arg0;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return results;
	}
    
	@Override
	protected void onDestroy() {
		// Running tasks are cancelled before the base teardown, and the static handle is cleared
		// only if it still refers to this instance.
		if (eventsDetailTask != null) {
			eventsDetailTask.cancel(true);
		}
		if (mLocationDetailTask != null) {
			mLocationDetailTask.cancel(true);
		}
		if(downloadImageTask != null)
			downloadImageTask.cancel(true);
		if (eventActivity == this) {
			eventActivity = null;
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

	// Handling the click on dynamic link
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rechecks connectivity on each tap and stores the result in haveNet, which the
			// location task reads to choose between network and local data.
			if (haveNetConnection()) {
				haveNet = true;
				// Prevent 'onClick' from triggering continuously if in case of slow internet connection.
				if ( ! btnIsClicked ) {
					btnIsClicked = true;
					// Any earlier location task is cancelled and dropped before a new one is
					// started for the current location id.
					if ( mLocationDetailTask != null ) {
						mLocationDetailTask.cancel(true);
						mLocationDetailTask = null;
					}
	                if ( Utils.isNotEmpty(locationUniqueID) ) {
	                    mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
	                    mLocationDetailTask.run(mLocationDetailTask.setupRequest());
	                }
				}
			} else {
				haveNet = false;
				showOfflineToast3();
			}
		}
	};

	private View setBackgroundDrawables(View linear) {
		try {
			// getting Link Map from JSON file
			HashMap<String, String> linkMap = StyleJSONParser.getStyleMap("linkable_layout_style");

			// The link box opacity comes from the fractional app_std_box_bg_link_alpha; for
			// example 1.0 gives 255.
			int alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_link_alpha")) * 255);
			int bgColor = IPConstants.getKeySafely("app_button_internal_link_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_button_internal_link_bg_color"));
			int strokeColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			int stokeAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 /* transparent */: 255 /* must be visible */;

			// The corner radius defaults to 4 unless the dynamic container radius setting is
			// non-empty.
			int cornerRadius = 4;
			// Check for Dynamic Container Styling
			if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
				String radius = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
				if ( Utils.isNotEmpty(radius) ) {
					cornerRadius = Integer.valueOf(radius);
				}
			}

			GradientDrawable normalDrawableShape = new GradientDrawable();
			normalDrawableShape = CustomGradientDrawable.getShapedDrawable((float) cornerRadius, bgColor, strokeColor, alpha, stokeAlpha, 2, null);

			// Pressed state
			GradientDrawable pressedDrawableShape = new GradientDrawable();
			pressedDrawableShape = CustomGradientDrawable.getShapedDrawable((float) cornerRadius, ColorParser.parseColor(linkMap.get("bg_color_onpressed")),
					ColorParser.parseColor(linkMap.get("stroke_color_onpressed")), alpha, stokeAlpha, 2, null);

			// Create the state list (multi-states)
			StateListDrawable states = new StateListDrawable();
			// The pressed state is added first because the state list picks the first matching
			// entry, and the empty state set matches every state; reversed, the pressed look would
			// never show.
			states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawableShape);
			states.addState(new int[] {}, normalDrawableShape);
			linear.setBackgroundDrawable(states);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return linear;
	}

	private int getLinkTextColor() {
		return IPConstants.getKeySafely("app_std_box_link_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_link_color"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void updateDetailMap(HashMap<String, Object> hMap) {
		// Both maps are created on first use, so this can run right after detailMap is reset to
		// null.
		if (detailMap == null)
			detailMap = new ConcurrentHashMap<String, String>();
		if (productMap == null)
			productMap = new ConcurrentHashMap<String, String>();
		if (hMap != null && hMap.size() > 0) {
			// Get all keys and values
			for (Entry<String, Object> entry : hMap.entrySet()) {
				if(detailMap.containsKey(entry.getKey())) {
					detailMap.remove(entry.getKey());
				}
				// Null values become empty strings because ConcurrentHashMap rejects null values;
				// later entries replace earlier ones with the same key.
				detailMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
				Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void updateRatingView() {
		/** Set the rating view */
		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
		LinearLayout rating_comments_view = (LinearLayout) findViewById(R.id.rating_comments_view);
		
		if(rating_map != null && rating_map.size() > 0 && rating_comments_view != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
			LinearLayout rating_view = (LinearLayout) rating_comments_view.findViewById(R.id.rating_view);
			if(rating_view != null)
				rating_view.removeAllViews();
			
			LinearLayout comments_view = (LinearLayout) rating_comments_view.findViewById(R.id.comments_view);
			if(comments_view != null)
				comments_view.removeAllViews();
			
			TextView label = new TextView(this);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			label.setLayoutParams(params);
			label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			label.setSingleLine(true);
			label.setMaxLines(1);
			// Tags name the views so the matching entries in rating_widget_styles can be bound to
			// them further down.
			label.setTag("ratingDescriptionLabel"); // needed for css injection
			
			int count = 0;
			double average = 0.0d;
			DecimalFormat df = new DecimalFormat("0.0");
			
			// Count and average are parsed from their string form, so a count stored as 12.0
			// becomes 12.
			if(rating_map.containsKey("count") && rating_map.get("count") != null) {
				count = (int)Float.parseFloat(rating_map.get("count").toString());
			}
			
			if(rating_map.containsKey("average") && rating_map.get("average") != null) {
				average = Double.parseDouble(rating_map.get("average").toString());
			}
			// The "0.0" pattern follows the default locale, so only a comma decimal such as "4,0"
			// loses its ",0", becoming "4"; "4.0" keeps its decimal. The label then reads the
			// rating text followed by, for example, 4/12.
			String converted = "" + df.format(average);
			if(converted.endsWith(",0")) {
				converted = converted.replace(",0", "");
			}
			
			label.setText(getResources().getString(R.string.rating) + " " + converted + "/" + count);
			
			String full = "";
			String half = "";
			String empty = "";
			float scale = getResources().getDisplayMetrics().density;
			int wh = 20;
			Typeface fontFace = null;

			if(rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null)
				fontFace = FontManager.getInstance(EventDetailActivity.this).getFont(rating_control_build_params.get("rating_symbol_font").toString());

			if(rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null)
				full = rating_control_build_params.get("rating_symbol_full_glyph").toString();

			if(rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null)
				half = rating_control_build_params.get("rating_symbol_half_glyph").toString();

			if(rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null)
				empty = rating_control_build_params.get("rating_symbol_empty_glyph").toString();

			int symbolsCount = 5;
			if(rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null)
				symbolsCount = (int)Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());

			int spacing = !rating_control_build_params.containsKey("rating_symbol_spacing") || rating_control_build_params.get("rating_symbol_spacing") == null?0:(int)Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
			// Symbol size and spacing are dp values multiplied by the display density; for example
			// a width of 20 at density 2.0 gives 40 px.
			int width = !rating_control_build_params.containsKey("rating_symbol_width") || rating_control_build_params.get("rating_symbol_width") == null?wh:(int)Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
			int height = !rating_control_build_params.containsKey("rating_symbol_height") || rating_control_build_params.get("rating_symbol_height") == null?wh:(int)Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());

			LinearLayout rt = new LinearLayout(this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			rt.setLayoutParams(lp);
			rt.setOrientation(LinearLayout.HORIZONTAL);
			rt.setTag("ratingControl"); // for css injection
			
			TextView[] tvs = new TextView[symbolsCount];
			for(int i = 0 ; i < symbolsCount ; i++) {
				tvs[i] = new TextView(this);
				
				LayoutParams tvParams = new LayoutParams((int)(width * scale), (int)(height * scale));
				tvParams.gravity = Gravity.CENTER;
				tvParams.rightMargin = (int)(spacing * scale);
				tvs[i].setLayoutParams(tvParams);
				tvs[i].setGravity(Gravity.CENTER);
				tvs[i].setSingleLine(true);
				tvs[i].setMaxLines(1);
				tvs[i].setTypeface(fontFace);
				
				rt.addView(tvs[i]);
			}
			
			// A positive "rating_message_view_on_top" puts the text label before the symbols,
			// otherwise after them.
			if(rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
				rating_view.addView(label);
				rating_view.addView(rt);
			} else {
				rating_view.addView(rt);
				rating_view.addView(label);
			}
			
			// Full symbols are the whole part of the average, and a half symbol appears only when
			// the fraction is at least 0.5. For example 3.7 gives 3 full, (int)7.4 - 6 = 1 half
			// and 1 empty of 5, while 3.4 gives (int)6.8 - 6 = 0 halves.
			int fullCount = (int)(average / 1.0d);
			int halfCount = (int)(average / 0.50d) - (fullCount * 2);
			
			for(int i = 0 ; i < symbolsCount ; i++) {
				if(i < fullCount) {
					tvs[i].setText(full);
				} else if(i < fullCount + halfCount) {
					tvs[i].setText(half);
				} else { // for remaining all be empty
					tvs[i].setText(empty);
				}
			}
			
			// apply the css rules 
			if(rating_widget_styles.containsKey("#")) {
				MIAStyler.bindStyle(this, rating_comments_view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
			}
			if(rating_widget_styles.containsKey("ratingDescriptionLabel")) {
				MIAStyler.bindStyle(this, label, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
			}
			
			if(rating_widget_styles.containsKey("ratingControl")) {
				LinkedTreeMap<String, Object> ratingControlStyles = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
				for(int i = 0 ; i < symbolsCount ; i++) {
					MIAStyler.bindStyle(this, tvs[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ratingControlStyles)));
				}
			}
			
			if(rating_widget_styles.containsKey("leaveRatingContainer")) {
				LinkedTreeMap<String, Object> leaveRatingContainer = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
				// The leave-rating container needs both "background-color" and "border-radius" in
				// its style; it gets that colour as fill and border plus 4 dp padding.
				int color = ColorParser.parseColor(leaveRatingContainer.get("background-color").toString());
				comments_view.setBackgroundDrawable(Utils.getCustomDrawable(this, color, color, color, 0.0f, Float.parseFloat(leaveRatingContainer.get("border-radius").toString()), 0.0f));
				int pa = (int)(4.0f * scale);
				comments_view.setPadding(pa, pa, pa, pa);
			}
			
			TextView reviewCntLbl = new TextView(this);
			LayoutParams reviewCntLblParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			reviewCntLblParams.gravity = Gravity.CENTER;
			reviewCntLbl.setLayoutParams(reviewCntLblParams);
			reviewCntLbl.setGravity(Gravity.CENTER);
			reviewCntLbl.setSingleLine(true);
			reviewCntLbl.setMaxLines(1);
			reviewCntLbl.setTag("reviewsCountLabel"); // needed for css injection

			reviewCntLbl.setText(count + " " + getResources().getString(R.string.rating_count));

			TextView leaveLbl = new TextView(this);
			LayoutParams leaveLblParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leaveLblParams.gravity = Gravity.CENTER;
			leaveLbl.setLayoutParams(leaveLblParams);
			leaveLbl.setGravity(Gravity.CENTER);
			leaveLbl.setSingleLine(true);
			leaveLbl.setMaxLines(1);
			leaveLbl.setTag("leaveRatingCTALabel"); // needed for css injection
			leaveLbl.setText(getResources().getString(R.string.leave_your_own));

			comments_view.addView(reviewCntLbl);
			comments_view.addView(leaveLbl);
			
			if(rating_widget_styles.containsKey("reviewsCountLabel")) {
				MIAStyler.bindStyle(this, reviewCntLbl, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
			}
			
			if(rating_widget_styles.containsKey("leaveRatingCTALabel")) {
				MIAStyler.bindStyle(this, leaveLbl, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));
			}
			
			final LinkedTreeMap<String, Object> fMap = rating_map;
			// user_has_rated counts as true when it parses to a number above zero.
			final boolean usedHasRated = (fMap.containsKey("user_has_rated") && fMap.get("user_has_rated") != null) ? Float.parseFloat(fMap.get("user_has_rated").toString()) > 0f : false;
			
			rating_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);

					try {
						String sessionToken = SessionProvider.getSessionToken(EventDetailActivity.this);
						// A user who has rated sees an info dialog; a logged-in user gets the
						// rating form from the navigation instance with the content extras; anyone
						// else is sent to login. A missing "section" or "content_id" makes
						// building the form URL throw, which shows the generic error dialog.
						if(usedHasRated) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EventDetailActivity.this);
					        alertDialogBuilder.setTitle(EventDetailActivity.this.getResources().getString(R.string.rating_already_left));
					        alertDialogBuilder.setPositiveButton(EventDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
					        });
					        alertDialogBuilder.show();
						} else if(sessionToken != null && sessionToken.length() > 0) { 
							Intent intent = null;
							intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
							if(fMap.containsKey("content_id") && fMap.get("content_id") != null)
							intent.putExtra("content_id", fMap.get("content_id").toString());
							if(fMap.containsKey("section") && fMap.get("section") != null)
							intent.putExtra("section_id", fMap.get("section").toString());
							if(fMap.containsKey("content_type") && fMap.get("content_type") != null)
							intent.putExtra("content_type", fMap.get("content_type").toString());
							intent.putExtra("isChild", true);
							intent.putExtra("url", "https://portal.example/html/ratings/form.php?userid=" + 
									EventDetailActivity.this.getResources().getString(R.string.user_id) + "&section=" + fMap.get("section").toString() + "&contentid=" + fMap.get("content_id").toString() + 
									"&token=" + SessionProvider.getSessionToken(EventDetailActivity.this.mContext) + "&ccode=" + LocaleUtils.getInstance().getLocale(EventDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(EventDetailActivity.this.getActivity(), intent);
						} else {
							Intent intent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
							intent.putExtra("isChild", true);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EventDetailActivity.this);
				        alertDialogBuilder.setTitle(EventDetailActivity.this.getResources().getString(R.string.std_error_title));
				        alertDialogBuilder.setPositiveButton(EventDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
				        });
				        alertDialogBuilder.show();
					}
				}
			});
			
			// The reviews part opens the ratings list instance; its extras use the keys "section"
			// and "contenttype", unlike the form's "section_id" and "content_type".
			comments_view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
					try {
						Intent intent = null;
						intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
						if(fMap.containsKey("content_id") && fMap.get("content_id") != null)
						intent.putExtra("content_id", fMap.get("content_id").toString());
						if(fMap.containsKey("section") && fMap.get("section") != null)
						intent.putExtra("section", fMap.get("section").toString());
						if(fMap.containsKey("content_type") && fMap.get("content_type") != null)
						intent.putExtra("contenttype", fMap.get("content_type").toString());
						intent.putExtra("userid", EventDetailActivity.this.getResources().getString(R.string.user_id));
						intent.putExtra("isChild", true);
						intent.putExtra("url", "http://portal.example/html/ratings/list.php?userid=" + EventDetailActivity.this.getResources().getString(R.string.user_id) + 
								"&section=" + fMap.get("section").toString() + 
								"&userid=" + EventDetailActivity.this.getResources().getString(R.string.user_id) + 
								"&contentid=" + fMap.get("content_id").toString() + 
								"&ccode=" + LocaleUtils.getInstance().getLocale(EventDetailActivity.this).getLanguage() + 
								"&hide_review=" + IPConstants.getKeySafely("hide_review"));
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(EventDetailActivity.this.getActivity(), intent);
					} catch(Exception e) {
						e.printStackTrace();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EventDetailActivity.this);
				        alertDialogBuilder.setTitle(EventDetailActivity.this.getResources().getString(R.string.std_error_title));
				        alertDialogBuilder.setPositiveButton(EventDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
				        });
				        alertDialogBuilder.show();
					}
				}
			});
		} else { // hide all the same
			if(rating_comments_view!=null)rating_comments_view.setVisibility(View.GONE);
		}

		// check whether we are loading from the favorites list or not
		if ( Utils.hasBundleValue(getIntent(), "fromFavorites") && Utils.getBundleValue(getIntent(), "fromFavorites") != null) { // is it from favorite
			String strVal = Utils.getBundleValue(getIntent(), "fromFavorites").toString();
			if( strVal.equalsIgnoreCase("YES") )
				rating_comments_view.setVisibility(View.GONE);
		}
		/** End */
	}

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh rating fetch runs on every resume, including the first one, while the detail
        // task started in onCreate may still be running.
        new RatingTask().execute();
    }
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {
        private MultiProductObject data = null;
        @Override
        protected Void doInBackground(Void... params) {
            // data stays null when offline or when no detail task exists, and onPostExecute then
            // leaves the widget as it is.
            data = null;
            if ( haveNetConnection()) {
                if ( eventsDetailTask != null ) {
                    String data_url = eventsDetailTask.setupRequest();
                    data = parseJSONWithMultiProducts(query(data_url));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if ( data != null ) {
                try {
                    // Only the rating of the first row is used; other fields from this fetch do
                    // not reach the screen.
                    ConcurrentHashMap<String, String> detailMap = data.getDataArray().get(0);
                    rating = detailMap.get("rating");
                    updateRatingView();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        private String query(String url) {
            // Plain GET with a 5 second connection timeout; any failure returns the empty string,
            // and the connection manager is shut down in every case.
            String result = "";
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
            HttpGet request = new HttpGet(url);
            try {
                HttpResponse response = httpclient.execute(request);
                if (response != null) {
                    HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null)
                        try {
                            result = EntityUtils.toString(httpEntity, "UTF-8");
                        } catch (Exception ex) {
                        }
                }
            } catch (Exception ex) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }
    }

    private class LocationDetailRestAsyncTask extends AsyncTask {
        private String locationUniqueId = "";
        /**
         * The second argument is not used; promptLoader is false so the base shows no loader for
         * this task.
         */
        LocationDetailRestAsyncTask(String locationUniqueId, boolean useProduct ) {
            // note : we set promptLoader false and handle the rest manually.
            super(getActivity(), false);
            this.locationUniqueId = locationUniqueId;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log("DETAIL URL: " + params[0]);
            // Online, the location is fetched and, if any row parses, the location screen is
            // opened on the UI thread and the rows are stored in "app_locations"; offline, the
            // screen opens only when the local locations table holds the id.
            if ( EventDetailActivity.this.haveNet ) {
                String data = queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArrayList = parseDetailJSON(data);

                if ( (photo != null) && (photo.length > 0) ) {
                    ArrayList<String> urls = new ArrayList<String>();
                    for ( int i = 0; i < photo.length; i++ ) {
                        urls.add(photo[i].getImage());
                    }
                }

                if ( (detailArrayList != null) && ( detailArrayList.size() > 0 ) ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
								intent.putExtra("uniqueid", locationUniqueId);
								startActivity(intent);
							} catch(Exception e) {
								e.printStackTrace();
							}
                        }
                    });
                    mDatabaseHelper.createOrUpdate(detailArrayList, mGalleryImages, "app_locations", "yes");
                }

            } else {
                Cursor detailCursor = null;
                if ( Utils.isNotEmpty(locationUniqueId) ) {
                    detailCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
                    if (detailCursor != null) {
                        if (detailCursor.getCount() > 0) {
                            detailCursor.moveToFirst();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
										Intent intent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
										intent.putExtra("uniqueid", locationUniqueId);
										startActivity(intent);
									} catch(Exception e) {
										e.printStackTrace();
									}
                                }
                            });
                        }
                        Utils.manageCursor(detailCursor);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Re-enables the location box tap handled by linkOpenListener.
            btnIsClicked = false;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArrayList) {

        }

        @Override
        public String setupRequest() {
            // The request is the "getlocations" base URL plus the location id as uniqid.
            String baseDomain = getBaseUrl("getlocations");
            return baseDomain + "&uniqid=" + locationUniqueId;
        }
    }
}
