/*
 * Shows one news item and the actions around it. onCreate reads the item id from the intent and
 * starts NewsDetailRestAsyncTask. That task fetches the item from the REST backend when online, or
 * reads the cached row from the local news table when offline, fills detailMap and posts
 * onCreateContentView to the UI thread. onCreateContentView copies the detail fields into the
 * intent extras, resolves the rating configuration from the legacy_args and controller_args
 * extras, and styles the views from IPConstants app settings. It also wires the form, website,
 * share, favourites, internal-link, comments, map and rating widgets. updateRatingView builds the
 * rating row from the JSON held in the rating field, and RatingTask refetches the item on every
 * onResume to refresh that row.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Shared state such as detailMap, productMap, mForms, haveNet and mDatabaseHelper comes from the
 * superclass. The nested tasks write detailMap on a background thread, and onCreateContentView
 * reads it on the UI thread after they post to it.
 */
public final class NewsDetailActivity extends PayPalPaymentActivity {
	
	/**
	 * Created at the end of onCreateContentView, so it is null until the detail has loaded;
	 * onResume calls update on it only when it is not null.
	 */
	private UserCommentsView comments_view;
	private DownloadImagesTask	downloadImageTask;
	/**
	 * Filled from the "id" extra and then from the "uniqueid" extra, so "uniqueid" wins when both
	 * are present. It keys the detail request, the form and login intents, and the comments view.
	 */
	private String news_uniqueid = "";
	/**
	 * Becomes true in onCreateContentView when a "form-requires-login" value parses to a number
	 * above zero; switchActivity reads it to decide whether a form button must go through login
	 * first.
	 */
	private boolean formRequiresLogin = false;
	/**
	 * Holds at most one location request; linkOpenListener cancels and drops the previous task
	 * before starting a new one.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;
	/**
	 * Set from the detail's location_id when that value is non-empty; linkOpenListener requests
	 * this location when the internal link is tapped.
	 */
	private String 	locationUniqueID = "";
	/**
	 * Re-entry guard for the internal link button. A tap sets it to true and
	 * LocationDetailRestAsyncTask.onPostExecute sets it back to false, so taps made while a
	 * request is running are ignored.
	 */
	private boolean btnIsClicked = false;
	boolean isEmbededGalleryExisted = false;
	private HackyViewPager mPager;
	/**
	 * Besides loading the detail, RatingTask calls its setupRequest to rebuild the same request
	 * URL. While it is null (no id in the intent), RatingTask fetches nothing.
	 */
	private NewsDetailRestAsyncTask newsDetailTask;
	/**
	 * Raw JSON text of the item's rating block, taken from detailMap in onCreateContentView and
	 * replaced by RatingTask. updateRatingView parses it on every call.
	 */
	private String rating = "";
	/**
	 * The rating configuration is parsed from intent extras in onCreateContentView. After that
	 * block every map here is non-null (empty when absent) and both container ids are non-null
	 * strings, which updateRatingView relies on.
	 */
	LinkedTreeMap<String, Object> 	legacy_args = null;
	LinkedTreeMap<String, Object> 	controller_args = null;
	LinkedTreeMap<String, Object>	detail_context = null;
	LinkedTreeMap<String, Object>	rating_widget_styles = null;
	LinkedTreeMap<String, Object>	rating_control_build_params = null;
	/**
	 * Navigation instance id opened when the rating symbols are tapped;
	 * rating_listings_container_id is opened when the count and call-to-action area is tapped.
	 */
	String  rating_container_id =  "";
	String  rating_listings_container_id =  "";
	
	
	/**
	 * Root view of the map fragment, kept in a field so the onMapReady callback can hide it while
	 * the map is set up and show it when setup is done.
	 */
	View mapView  = null ; 
	/**
	 * Inflates the layout and starts the detail load; the content views are filled later, when the
	 * task posts onCreateContentView to the UI thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// detailView is the inflated root that later findViewById lookups in onCreateContentView
		// search for the detail widgets.
		detailView = setContentView(R.layout.news_details_view_layout2,R.id.news_main_scroll_container);
		setScrollView();
		if(getIntent().hasExtra("id")){
			news_uniqueid = getIntent().getStringExtra("id");
		}
		if(getIntent().hasExtra("uniqueid")){
			news_uniqueid = getIntent().getStringExtra("uniqueid");
		}
		Log("news_uniqueid = " + news_uniqueid);
		// Without an id no request starts, so onCreateContentView is never reached from here and
		// the progress dialog is not shown.
		if(Utils.isNotEmpty(news_uniqueid)){
			showProgressDialog();
			// The scroll view stays hidden until the last steps of onCreateContentView make it
			// visible again, so a half-built page is never shown.
			mScrollView.setVisibility(View.GONE);
			newsDetailTask = new NewsDetailRestAsyncTask(news_uniqueid, true);
			// setupRequest returns the "getnews" base URL with uniqid, currency and app_version
			// parameters; the URL is also saved under detail_view_url in the app preferences
			// before the request runs.
			String detailRequestURL = newsDetailTask.setupRequest();
			Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING url : " + detailRequestURL);
			mAppPreference.putString("detail_view_url", detailRequestURL);
			// The URL passed to run reaches doInBackground as urls[0].
			newsDetailTask.run(detailRequestURL);
		}
		Log("Got indexesID: "+ 0 +" Unique ID: " + news_uniqueid);
		if (findViewById(R.id.news_main_scroll_container) != null){
			findViewById(R.id.news_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}
	
	/**
	 * Builds the whole page from detailMap. It runs on the UI thread, posted by
	 * NewsDetailRestAsyncTask after detailMap has been filled from the network or from the local
	 * database. The order matters: the intent extras are filled first because the favourites
	 * button saves them, the rating configuration is resolved before updateRatingView, and the
	 * scroll view is shown only after every widget is bound.
	 */
	@Override
	public void onCreateContentView() {
		// Several of these locals (url, the link fields, name, title, address, image, city, lat,
		// lng, uniqueid) are read later by the share, map and info-window listeners. That compiles
		// only because none of them is reassigned after this point.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String category_id = detailMap.get("category_id");
		String category_info = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String image_height = detailMap.get("image_height");
		String image_width = detailMap.get("image_width");
		String last_update = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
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
		
		// These six values are copied first, and then every detailMap entry is copied as well, so
		// a key present in both ends up with the same value. The filled extras are what the
		// add-favourites button later turns into JSON and stores.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());
		
		for (Map.Entry<String, String> entry : detailMap.entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() +", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}
		
		// Debug output only; it lists every extra after the copy.
		for (Map.Entry<String, Object> entry : Utils.getBundleValues(this).entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() +", " + entry.getValue());
		}
		
		 // legacy_args is parsed from the "legacy_args" extra only if it has not been set yet. Any
		 // exception, such as missing extras or malformed JSON, leaves it as an empty map, and
		 // then the controller_args block below is skipped.
		 try { if(this.legacy_args == null ) this.legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class); } catch (Exception e) { e.printStackTrace(); this.legacy_args = new LinkedTreeMap<String, Object>(); } 
         
		 // This block runs only when the first parse produced null. It takes legacy_args from
		 // inside the parsed controller_args, and on any failure both maps become empty.
		 try {  if(this.legacy_args == null ) { this.controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args") , LinkedTreeMap.class); 
                                                 this.legacy_args = (LinkedTreeMap<String, Object>)this.controller_args.get("legacy_args"); 
               							};
                    
                   
               } catch (Exception e) { e.printStackTrace(); this.controller_args = new LinkedTreeMap<String, Object>(); this.legacy_args = new LinkedTreeMap<String, Object>(); } 
              
		 // detail_context is nested in legacy_args and rating_widget_styles is nested in
		 // detail_context. A missing level makes the second get throw on null; the catch then sets
		 // both to empty maps.
		 try { this.detail_context = (LinkedTreeMap<String, Object>)this.legacy_args.get("detail_context");
		       this.rating_widget_styles = (LinkedTreeMap<String, Object>)this.detail_context.get("rating_widget_styles");
                         
		 } catch (Exception e) { e.printStackTrace(); this.detail_context = new LinkedTreeMap<String, Object>(); this.rating_widget_styles = new LinkedTreeMap<String, Object>();  }
		
		//detail context changes --> rating_container_id 
		try {  if(this.detail_context.containsKey("rating_control_build_params"))
	                 this.rating_control_build_params = (LinkedTreeMap<String, Object>) this.detail_context.get("rating_control_build_params");
				 // Precedence for rating_container_id: a value inside rating_control_build_params
				 // wins over a top-level value in detail_context. For example, build params
				 // {"rating_container_id":"12"} with detail_context {"rating_container_id":"7"}
				 // give "12".
				 if(this.rating_control_build_params!=null && this.rating_control_build_params.containsKey("rating_container_id")  )
	                 this.rating_container_id = (String)this.rating_control_build_params.get("rating_container_id"); 
				 else if(this.detail_context.containsKey("rating_container_id") )
					 this.rating_container_id = (String)this.detail_context.get("rating_container_id"); 
					 
				 // Same precedence applies to rating_listings_container_id: build params first,
				 // then detail_context.
				 if(this.rating_control_build_params!=null && this.rating_control_build_params.containsKey("rating_listings_container_id")  )
	                 this.rating_listings_container_id = (String)this.rating_control_build_params.get("rating_listings_container_id"); 
				 else if(this.detail_context.containsKey("rating_listings_container_id") )
					 this.rating_listings_container_id = (String)this.detail_context.get("rating_listings_container_id");  
					
		} catch (Exception e) { e.printStackTrace(); 
			        // Any failure while resolving the ids, such as a value that is not a String,
			        // clears both ids and replaces the build params with an empty map.
			        this.rating_container_id = "";
					this.rating_listings_container_id = "";
					this.rating_control_build_params = new LinkedTreeMap<String, Object>(); 
		}
	
		// Guarantees non-null values for the rest of the class; updateRatingView, for example,
		// calls rating_control_build_params.containsKey without checking for null.
		if(this.controller_args == null ) this.controller_args = new LinkedTreeMap<String, Object>();
		if(this.legacy_args == null ) this.legacy_args = new LinkedTreeMap<String, Object>();
		if(this.detail_context == null ) this.detail_context = new LinkedTreeMap<String, Object>();
		if(this.rating_widget_styles == null ) this.rating_widget_styles = new LinkedTreeMap<String, Object>();
		if(this.rating_container_id == null ) this.rating_container_id = "";
		if(this.rating_listings_container_id == null ) this.rating_listings_container_id = "";
		if(this.rating_control_build_params == null ) this.rating_control_build_params = new LinkedTreeMap<String, Object>();
		
		// controller_args is checked first, then a controller_args map nested in detail_context.
		// The value is turned into a string and parsed as a float, so 1, "1" or 1.0 give true and
		// 0 gives false.
		if(this.controller_args != null && this.controller_args.containsKey("form-requires-login")){
			formRequiresLogin  =  Float.parseFloat(this.controller_args.get("form-requires-login")+"")>0;
		}
		else if(this.detail_context != null && this.detail_context.containsKey("controller_args") ){
			// This local shadows the field of the same name; only the nested map from
			// detail_context is read here.
			LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>) this.detail_context.get("controller_args");
			if(controller_args != null && controller_args.containsKey("form-requires-login") ){
				formRequiresLogin  =  Float.parseFloat(controller_args.get("form-requires-login")+"")>0;
			}
		}
		
		// Rating styles are cached through ObjectStore. When this intent carries a non-empty map
		// it is stored, and when it carries none, the last stored map is loaded instead. So a
		// detail opened without rating configuration still renders with the styles of an earlier
		// one.
		ObjectStore objectStore = new ObjectStore(this);
		if(this.rating_widget_styles!=null && this.rating_widget_styles.size() > 0)
			objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(this.rating_widget_styles) );
		else{
			if(objectStore.getMap("rating_widget_styles", String.class, Object.class)!= null)
				this.rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap) objectStore.getMap("rating_widget_styles", String.class, Object.class)); 
		}
		
		// Same store-or-restore rule for rating_control_build_params.
		if(this.rating_control_build_params!=null && this.rating_control_build_params.size() > 0)
			objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(this.rating_control_build_params) );
		else{
			if(objectStore.getMap("rating_control_build_params", String.class, Object.class)!= null)
				this.rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap) objectStore.getMap("rating_control_build_params", String.class, Object.class)); 
		}
		
		String action_bar_title = detailMap.get("title");
		//show the title in the action bar, in the app_navbar_icons color
		int navBarIconsColor = ColorParser.parseColor(IPConstants
				.getKeySafely("app_navbar_icons_color"));

		// The title is drawn as text in the navigation bar only when app_navbar_uses_logo is
		// absent or equals "NO", compared ignoring case.
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
			ableNavText(action_bar_title, navBarIconsColor);

		// Assigned before the superclass call on the next line, so that call already sees the
		// bottom padding view id.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		super.onCreateContentView();
		
		/* APP SETTINGS styled Attributes */
			/* Custom news background */
			if(IPConstants.app_settings.containsKey("app_custom_news_bg")){
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
			}
			
			/* Set STD Item SETTINGS */
				/* assigning the colours and effect to the variables */
				int stdBorderRadius = 0;
				// stdBoxColor is not used as a colour below; its value becomes the left and right
				// margin of the form buttons.
				int stdBoxColor = 0;
				int stdBoxBorderColor = 0;
				int stdBoxAlpha = 0;
				int stdBoxBorderWidth = 0;
				int stdBoxBgColor = 0; 
				
				int stdTitleColor = 0;
				int stdSubtitleColor = 0;
				int stdTextColor = 0;
				int stdLabelColor = 0;
		
		
		/* ||| - - ||| STD-BORDER-RADIUS */
	        /* ||| rounded corners around item boxes */
	        try{
	        // The setting is parsed as a float and truncated, so "4.7" gives a radius of 4; an
	        // unparsable or missing value leaves 0 through the catch.
	        String radius = IPConstants.getKeySafely("app_std_border_radius");
	        stdBorderRadius = (int)Float.parseFloat(radius);
	      
	        }catch(Exception e){
	        e.printStackTrace();
	        }
	        /* ||| - - ||| STD-BOX-FULL-WIDTH */
	        boolean stdBoxFullWidth = IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES")?true:false;
	        // A full-width box gets no corner radius, no border and no side margin; otherwise the
	        // border is 2 and the margin 10.
	        if(stdBoxFullWidth){
	        stdBorderRadius = 0;
	        stdBoxBorderWidth = 0;
	        stdBoxColor = 0;
	        }else{
	        stdBoxBorderWidth = 2;
	        stdBoxColor = 10;
	        }
	        /* ||| - - ||| STD-TITLE-COLOR */
	        stdTitleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ?0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
	        /* ||| - - ||| STD-SUBTITLE-COLOR */
	        stdSubtitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? 0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
	        /* ||| - - ||| STD-TEXT-COLOR */
	        stdTextColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ?0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color")); 
	        /* ||| - - ||| STD-BOX-BORDER-COLOR */
	        stdBoxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 :ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
	        /* ||| - - ||| STD-BOX-ALPHA */
	        stdBoxAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 :255;
	        /* ||| - - ||| STD-BOX-BG-COLOR */
	        if(IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
	        	stdBoxBgColor = 0;
	        else 
	        	stdBoxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));	        	
	        /* ||| - - ||| STD-LABEL-COLOR */
	        stdLabelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? 0 :ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
	        /* ||| - - ||| STD-BACKGROUND-ALPHA */
	        float alphaMultiplier = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")); 
	        // app_std_box_bg_alpha is a 0 to 1 factor scaled to 0 to 255: 0.8 gives round(204.0) =
	        // 204, and 0.5 gives 127.5, which rounds to 128. For every colour setting above, the
	        // word "clear" yields 0, a fully transparent ARGB value. stdBoxAlpha is 0 when the
	        // border colour is "clear" and 255 otherwise.
	        int newAlpha = Math.round(255.0f * alphaMultiplier);
	        /* ||| - - ||| APP-CALENDAR-SVC-IC0 CALENDAR SERVER ICON */
	        String labelImageURL = IPConstants.getKeySafely("app_calendar_svc_ico");
	        // Both server icons are loaded here but are used only when hasLabelImage selects image
	        // icons.
	        BitmapDrawable calendarIconImage = (BitmapDrawable) BitmapLoader.getImage(labelImageURL, getActivity());
	        /* ||| - - ||| APP-CATEGORY-SVC-IC0 CATEGORY SERVER ICON */
	        String categoryImageURL = IPConstants.getKeySafely("app_category_svc_ico");
	        BitmapDrawable categoryIconImage = (BitmapDrawable) BitmapLoader.getImage(categoryImageURL, getActivity());
        
		/*-------------------------------------------------
		 * Check if offline 
		 * ------------------------------------------------*/
			
			if(haveNet==false){
				/* Custom Sync Background View */
						LinearLayout syncBar = (LinearLayout) detailView.findViewById(R.id.sync);
						// The sync bar appears only when there is no network, that is, when the
						// content came from the local database. The cached row's insertdate is
						// shown as the last sync time.
						syncBar.setVisibility(View.VISIBLE);
						syncBar = CustomSyncLayoutView.setSyncBarLayoutBG(syncBar, getActivity());
				/* Custom Sync Text */
						TextView tvSync = (TextView) syncBar.findViewById(R.id.tvSync);
						TextView tvSyncTime = (TextView) syncBar.findViewById(R.id.tvSyncTime);
						tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
						tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());
			          
						String lastUpdate = detailMap.get("insertdate"); 
						// A cached row without insertdate shows the "uncompleted" text, hides the
						// time and adds a warning icon.
						if(Utils.isEmpty(lastUpdate)){
							tvSync.setText( getString(R.string.last_synced_uncompleted));
							tvSyncTime.setVisibility(View.GONE);
							
							AwesomeTextView tvAlertIcon = (AwesomeTextView) syncBar.findViewById(R.id.tvAlertIcon);
				    		tvAlertIcon.setVisibility(View.VISIBLE);
				    		tvAlertIcon.setIconByKey("icon_warning_sign");
				    		
						}else{
							tvSync.setText( getString(R.string.last_synced_completed));
							tvSyncTime.setText(lastUpdate);
						}
			    }
			
		/*-------------------------------------------------
		 * NEWS CONTAINER BLOCK
		 * ------------------------------------------------*/
		
		      LinearLayout newsContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);
		      // The container background combines the radius, colours, background alpha, border
		      // alpha and border width computed above.
		      newsContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(stdBorderRadius, stdBoxBgColor, stdBoxBorderColor, newAlpha, stdBoxAlpha, stdBoxBorderWidth, null));
			   
		/*-------------------------------------------------
		 * APPLY TITLE-SUBTITLE-LABEL CUSTOM SETTINGS
		 * ------------------------------------------------*/
		   /* New Custom Title Display Box */
           @SuppressWarnings("deprecation")
		   TextView tvNewsTitle = (TextView) detailView.findViewById(R.id.name);
      	   // The overlay settings below can replace both this text colour and the background.
      	   tvNewsTitle.setTextColor(stdTitleColor);
		
		/* navigationbar-detail-or-destination-title-overlay */
		
		  if(IPConstants.app_settings.containsKey("app_detail_title_overlay")){
	        	// The overlay applies only when the key exists and is "YES"; a "clear" colour
	        	// again means 0, transparent.
	        	if(IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("YES")){
	        		int nbdutoColor = IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear") ? 0 :ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color")); 
	        		int nbdutoFontColor = IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear") ? 0 :ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));
	        		tvNewsTitle.setBackgroundColor(nbdutoColor);
	        		tvNewsTitle.setTextColor(nbdutoFontColor);
	        	}
	        }
		
      	   /* New Custom subtitle Display Box */
      	   TextView tvNewsSubtitle = (TextView) detailView.findViewById(R.id.subtitle);
      	   tvNewsSubtitle.setTextColor(stdSubtitleColor);
      	   // The title text set here may be replaced by an upper-case copy further down.
      	   tvNewsTitle.setText(detailMap.get("title"));
      	   tvNewsSubtitle.setText(Utils.capitalizeFirstLetter(detailMap.get("subtitle")));
		   /* New Custom Text Display Box */
      	   String description = detailMap.get("text");
    	   String fontStyle = "";
    	   // A missing text becomes an empty string, so the web view body does not show the word
    	   // null.
    	   if(description == null) description = "" ;
    	   // With a configured font, a CSS @font-face points at the .ttf file in the app fonts
    	   // directory, and the body size comes from app_std_text_box_size in px; "14" becomes
    	   // 14.0px.
    	   if(IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
    		   fontStyle = "<style type='text/css'>" +
    				   			"@font-face {font-family: MyFont;src: url('file:"+PathManager.getInstance(mContext).getFontsDir()+"/"+IPConstants.getKeySafely("app_std_text_box_font_android")+".ttf')}" +
    				   			"body {font-family: MyFont;font-size:"+Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"))+"px;}" +
    				   		"</style>";
    		   
    	   MIAWebView tvNewsText = (MIAWebView) detailView.findViewById(R.id.text);
    	   // The FontAwesome face is always appended so icon glyphs inside the HTML text render.
    	   fontStyle += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
    	   tvNewsText.loadDataWithBaseURL(null, fontStyle + description, "text/html", "UTF-8", null);
		   /* New Custom Label Display Box */
      	   String newsDate = detailMap.get("date");
      	   TextView tvNewsDatePost = (TextView) detailView.findViewById(R.id.date);
      	   tvNewsDatePost.setTextColor(stdLabelColor);
      	   String newsCategory = detailMap.get("category");
      	   TextView tvNewsCategory = (TextView) detailView.findViewById(R.id.category);
      	   tvNewsCategory.setTextColor(stdLabelColor);
		/*-------------------------------------------------
		 * APPLY LABEL IMAGE (server icons or icon font)
		 * ------------------------------------------------*/
      	   ImageView ivDateIcon = (ImageView) detailView.findViewById(R.id.detail_icon_1);
      	   ImageView ivCategoryIcon = (ImageView) detailView.findViewById(R.id.detail_icon_2);
      	   AwesomeTextView tvDateIcon = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
      	   AwesomeTextView tvCategoryIcon = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);
      	   // hasLabelImage chooses between the downloaded server icons and icon-font glyphs drawn
      	   // at size 12 in detailViewLabelColor for the date and category labels.
      	   if(hasLabelImage){
      		   ivDateIcon.setImageDrawable(calendarIconImage);
      		   ivCategoryIcon.setImageDrawable(categoryIconImage);
      		   ivDateIcon.setVisibility(View.VISIBLE);
      		   ivCategoryIcon.setVisibility(View.VISIBLE);
      		   tvDateIcon.setVisibility(View.GONE);
      		   tvCategoryIcon.setVisibility(View.GONE);
      	   }else{
      		   ivDateIcon.setVisibility(View.GONE);
      		   ivCategoryIcon.setVisibility(View.GONE);
      		   tvDateIcon.setVisibility(View.VISIBLE);
      		   tvCategoryIcon.setVisibility(View.VISIBLE);
      		   tvDateIcon.setIcon(IPConstants.getKeySafely("icon_date_calendar"));
      		   tvCategoryIcon.setIcon(IPConstants.getKeySafely("icon_category"));
      		   tvDateIcon.setIconColor(detailViewLabelColor);
      		   tvCategoryIcon.setIconColor(detailViewLabelColor);
      		   tvDateIcon.setIconSize(12);
      		   tvCategoryIcon.setIconSize(12);
      	   }
      	   // An empty date hides the label and both kinds of date icon; the category check below
      	   // works the same way.
      	   if(Utils.isEmpty(newsDate)){
      		   tvNewsDatePost.setVisibility(View.GONE);
      		   ivDateIcon.setVisibility(View.GONE);
      		   tvDateIcon.setVisibility(View.GONE);
      	   }else{
      		   tvNewsDatePost.setText(TimeDateUtils.formatDate(newsDate));
      	   }
      	   if(Utils.isEmpty(newsCategory)){
      		   tvNewsCategory.setVisibility(View.GONE);
      		   ivCategoryIcon.setVisibility(View.GONE);
      		   tvCategoryIcon.setVisibility(View.GONE);
      	   }else{
      		   tvNewsCategory.setText(Utils.capitalizeFirstLetters(newsCategory));
      	   }
		/*-------------------------------------------------
		 * TEST FOR APPLY TEXT TRANSFORMATION... just in case
		 * ------------------------------------------------*/
      	   if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")){
	    	   	// Upper-casing happens only when the key exists and is "YES", and it replaces the
	    	   	// title text set earlier.
	    	   	if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES") ){
	    	   		tvNewsTitle.setText(detailMap.get("title").toUpperCase());
	    	   	}
    	   }
    	   // Each font and size is applied only when its own key exists; sizes are parsed with
    	   // Float.valueOf.
    	   if (IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
    		   tvNewsTitle.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
    	   if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
    		   tvNewsTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
    	   
    	   if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))
    		   tvNewsSubtitle.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android")));
    	   if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
    		   tvNewsSubtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
    	   
    	   // The date and category labels share one typeface.
    	   if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")){
    		   Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
    		   tvNewsDatePost.setTypeface(font);
    		   tvNewsCategory.setTypeface(font);
    	   }
    	   	
		/*-------------------------------------------------
		 * FORM BUTTONS
		 * ------------------------------------------------*/
		   newsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		   LinearLayout lButtonsContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
		   
		   LinearLayout.LayoutParams buttonlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		   // The buttons get the side margin computed earlier (10, or 0 for full-width boxes) and
		   // a bottom margin of 5.
		   buttonlp.setMargins(stdBoxColor, 0, stdBoxColor, 5);
		   
		   // One button per form in mForms. The label defaults to the book_now string and uses the
		   // trimmed button_name when that is non-empty. A tap goes through switchActivity, which
		   // may ask for login first.
		   for (final ConcurrentHashMap<String, String> formMap: mForms) {
			   
			   String button_name = getString(R.string.book_now);	
			   if(Utils.isNotEmpty(formMap.get("button_name"))){
				   button_name = formMap.get("button_name").trim();
			   }
		        
			   	
			   ClickableLayout ch = new ClickableLayout(getActivity(),"form");
				ch.setTexts(IPConstants.getKeySafely("icon_list_ul"), button_name);
			   	
			   	lButtonsContainer.addView(ch); 
			   	ch.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						
						switchActivity(formMap);
					}
				});  
		   }
		
		   /*-------------------------------------------------
			 * Embedded video gallery
			 * ------------------------------------------------*/
			
		   try {	
				   // The video gallery container is shown only for a non-empty list. The pager
				   // adapter is created once and later calls only notify it of changes; exceptions
				   // are printed so the rest of the page still builds.
				   if(mVideoGallerys !=null) {
					   if(mVideoGallerys.size()>0) {
						   if(findViewById(R.id.bottom_video_gallery_container)!=null) 
						   findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
						   if(findViewById(R.id.pic)!=null) 
							   findViewById(R.id.pic).setVisibility(View.VISIBLE);
					    
						   
		
						   		   
							mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
							if (mPager != null && mPager.getAdapter() == null) {
								EmbededVideoGalleryPagerAdapter mPagerAdapter;
								mPagerAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(),mVideoGallerys);
								mPager.setAdapter(mPagerAdapter);
							}else {
								mPager.getAdapter().notifyDataSetChanged();
							}
		
					   
					   }else{
						   if(findViewById(R.id.bottom_video_gallery_container)!=null) findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
						  
					   }
				   } else{
					   if(findViewById(R.id.bottom_video_gallery_container)!=null) findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
		
		   
		   
		   try {
				// Hides the inline progress bar; it is hidden again below, just before the image
				// gallery loads.
				LinearLayout linlaHeaderProgress = (LinearLayout) findViewById(R.id.id_progressBar);
				linlaHeaderProgress.setVisibility(View.GONE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	     	
	        // The website button is added only when url is non-empty. It opens the controller
	        // class registered as "ZenteTixWebViewActivity" as a child screen, and a failed lookup
	        // or start is only printed.
	        LinearLayout linearLayout = (LinearLayout) detailView.findViewById(R.id.website_button);
	        if (Utils.isNotEmpty(url)) {         
	        	webBtn = new ClickableLayout(getActivity(),"web");
	            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
	            webBtn.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						Intent webViewIntent = null;
						try {
							webViewIntent = new Intent(NewsDetailActivity.this,Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity") );
							Utils.copyBundleValue("isChild",  true, webViewIntent);
				        	Utils.copyBundleValue("url", url , webViewIntent); 
				        	startActivity(webViewIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});        
	            linearLayout.addView(this.webBtn);
	        }
	        
            // news_id is used for the favourites check below; the title and subtitle locals are
            // not read after this point.
            final String news_id = detailMap.get("uniqueid");
            final String news_title= detailMap.get("title");
            final String news_subtitle = detailMap.get("subtitle");
            Log("mImage DETAIL : " + detailMap.get("image"));
            linearLayout = (LinearLayout) detailView.findViewById(R.id.share_button);            
            shareBtn = new ClickableLayout(getActivity(),"share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            // Each tap builds a fresh SharePanel from the values captured when the page was built.
            shareBtn.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					
					// The share URL is the first non-null value of url, link_url_1, link_url_2,
					// website and app_link_android. Only null moves on to the next candidate; an
					// empty string is kept.
					String shareUrl = url;
					if (shareUrl == null) {
						shareUrl = link_url_1;
						if (shareUrl == null) {
							shareUrl = link_url_2;
							if (shareUrl == null) {
								shareUrl = website;	
								if (shareUrl == null) {
									shareUrl = app_link_android;
								}
							}
						}
					}
					
					// The share title falls back in the same way through name, title, link_name_1
					// and link_name_2.
					String shareTitle = name;
					if (shareTitle == null) {
						shareTitle = title;
						if (shareTitle == null) {
							shareTitle = link_name_1;	
							if (shareTitle == null) {
								shareTitle = link_name_2;
								
							}
						}
					}				
					
					// Null values are left out of the map, except contentId, which is always
					// written even when uniqueid is null. The address is sent as the description,
					// and sectionId is fixed to "news".
					HashMap<String, Object> shareMap = new HashMap<String, Object>();
					if(uniqueid != null) shareMap.put("Id", uniqueid);
				  	if(shareUrl != null) shareMap.put("Url", shareUrl);
					if(shareTitle != null) shareMap.put("Title", shareTitle);
					if(address!=null) shareMap.put("Description", address);
					if(image != null) shareMap.put("Image", image);		
					if(adMap != null) shareMap.put("adMap", adMap);
					shareMap.put("sectionId", "news");
					shareMap.put("contentId", uniqueid);
					
					sharePanel = new SharePanel(NewsDetailActivity.this);	
					sharePanel.updateContents(shareMap);
					sharePanel.open();
				}
			});        
            // The share container is cleared first, so it holds only this button.
            linearLayout.removeAllViews();
            linearLayout.addView(shareBtn);

           linearLayout = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);            
	        
            // The favourites button is hidden when the item is already stored as a "news"
            // favourite, or when the screen was opened with a from_favorite extra.
            if (mDatabaseHelper.isFavoriteExist(news_id, "news") || Utils.hasBundleValue(getIntent(), "from_favorite")){
	        	linearLayout.setVisibility(View.GONE);
	        } else {
	           	addFavouriteBtn = new ClickableLayout(getActivity(),"favorites");
	           	addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
            	addFavouriteBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						// Stores the current intent extras as JSON; they hold every detailMap
						// entry copied at the top of this method. The toast reports whether a new
						// favourite was added or the item was already stored.
						boolean isAdded = mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "news");
			    		if(isAdded == true){
			    			addedToFavToast();
						}else {
			    			existedInFavToast();
						}	
					}
				});
            	linearLayout.addView(addFavouriteBtn);
	        }
            
            /* Internal Links feature */
             if(detailMap.containsKey("location_id")){
	       		   // Only a non-empty location_id replaces locationUniqueID.
	       		   String tmp_location_id = detailMap.get("location_id");
	       		   if(Utils.isNotEmpty(tmp_location_id)){
	       			   locationUniqueID = tmp_location_id;
	       		   }
	       	   }
        	
        	LinearLayout linearLayoutCustomBtn = (LinearLayout) findViewById(R.id.internal_links_button);
        	// The internal-link row is hidden by default. It appears, holding one button labelled
        	// with location_name, only when location_id is non-empty.
        	linearLayoutCustomBtn.setVisibility(View.GONE);
			
			if(Utils.isNotEmpty(detailMap.get("location_id"))){
				
				ClickableLayout cvBtnCustom = new ClickableLayout(getActivity(),"marker");
				cvBtnCustom.setTexts(IPConstants.getKeySafely("icon_marker_location"), detailMap.get("location_name"));
				cvBtnCustom.setBackgroundDrawablesLocation();
				cvBtnCustom.setOnClickListener(linkOpenListener);
				linearLayoutCustomBtn.addView(cvBtnCustom);
				linearLayoutCustomBtn.setVisibility(View.VISIBLE);
			}
			
			//hide the subtitle, category and date if no entries
			if(detailMap.get("subtitle") == null || detailMap.get("subtitle").length() == 0 ){
				// A null or empty subtitle hides its view; the same rule hides the category label
				// and its image icon.
				tvNewsSubtitle.setVisibility(View.GONE); 
			}
			if(detailMap.get("category") == null || detailMap.get("category").length() == 0 ){
				tvNewsCategory.setVisibility(View.GONE);
				detailView.findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
			}
	        	
			try {
				LinearLayout linlaHeaderProgress = (LinearLayout) findViewById(R.id.id_progressBar);
				linlaHeaderProgress.setVisibility(View.GONE);
				// Loads the image gallery from the detail's image value; exceptions here are
				// printed without stopping the page.
				loadImageGallery(this,image,"");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	     	
			// UPDATE GALLERY TO SHOW USER PHOTOS IF ANY
			try {
				
				// The user photo gallery is shown only when photo holds at least one entry.
				MIAPhotoGallery mGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
				if (photo == null || photo.length == 0) mGallery.setVisibility(View.GONE);
				else {
					mGallery.setVisibility(View.VISIBLE);
					mGallery.loadPhotos(this, photo, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        // The rating row is built before the progress dialog closes and the scroll view
	        // becomes visible.
	        updateRatingView();
	        hideProgressDialog();   
			mScrollView.setVisibility(View.VISIBLE);
	        
	        
	        
	        // The comments widget is keyed by news_uniqueid, section "news", instance "0" and the
	        // app's user_id string resource; init runs after all of these are set.
	        comments_view = (UserCommentsView) findViewById(R.id.comments);
			comments_view.setActivity(this);
			comments_view.setContent_id(news_uniqueid);
			comments_view.setSection_id("news");
			comments_view.setInstance("0");
			comments_view.setUser_id(getResources().getString(R.string.user_id));
			comments_view.init();
			comments_view.setOnViewClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserCommentsActivity.class );
					intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
					intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
					intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				}
			});    			
			
			// A tap on a single comment opens the same comments screen, with the same extras, as a
			// tap on the widget.
			comments_view.setOnCommentClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserCommentsActivity.class );
					intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
					intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
					intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				}
			});    			

			// comments was filled by getComments in the background task before this method was
			// posted.
			comments_view.setComments(comments);
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.map_container);
			
			// The map is hidden when either coordinate is empty or both match one of three zero
			// forms. Only the exact pairs "0"/"0", "0.0"/"0.0" and "0.00"/"0.00" count as zero;
			// lat "0" with lng "0.0" does not.
			boolean hideMap = false;
			if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || lat.equals("0") && lng.equals("0") || lat.equals("0.00") && lng.equals("0.00") || lat.equals("0.0") && lng.equals("0.0")) {
				
				hideMap = true;
			}
			
			if (hideMap == false) {
				try {  
					// The map fragment's view is kept in mapView and handed to a MapScroller when
					// location_main_scroll_container exists in this layout.
					NiceSupportMapFragment mapFragment = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
					mapView = mapFragment.getView();
					if(findViewById(R.id.location_main_scroll_container) != null ) ((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
					// Without usable Google Play services the map view is hidden and the services
					// error dialog is shown with request code 10.
					int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
					if (checkGooglePlayServices != ConnectionResult.SUCCESS ) {
						try {
							if(mapView!=null) mapView.setVisibility(View.GONE);
							GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this.getActivity(), 10).show();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
				     } else { 
				    	try {
				            String latitude = lat;
				            String longitude = lng;
				               // The map is configured in the async callback. mapView stays hidden
				               // during setup and is made visible only at the end of the callback.
				               mapFragment.getMapAsync(new OnMapReadyCallback() {
									
									@Override
									public void onMapReady(GoogleMap map) {
										googleMap = map;
									
										if(mapView!=null && googleMap != null){
											  // A transparent image over the map takes taps and
											  // passes the original coordinate strings to
											  // onMapClicked.
											  ImageView ivTransparentMapControl = (ImageView) findViewById(R.id.transparent_image);
											  ivTransparentMapControl.setOnClickListener(new View.OnClickListener() {
				 				    				
				 				    				@Override
				 				    				public void onClick(View v) {
				 				    					onMapClicked(latitude, longitude); 				    					
				 				    				}	 				    				
				 				    			});
									adjustBanner(mainScrolId);
									mapView.setVisibility(View.GONE);
									googleMap.getUiSettings().setZoomControlsEnabled(false);
									String[] geo = new String[] { latitude, longitude};
									double lati = Double.parseDouble(geo[0]);
									double longi = Double.parseDouble(geo[1]);
									LatLng lngLat = new LatLng(lati, longi);
									googleMap.moveCamera(CameraUpdateFactory.newLatLng(lngLat));
									// The pin is the map_pin drawable scaled to 0.75 and tinted
									// with the app's primary colour.
									BitmapDrawable bd = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity()) ;
									Bitmap b = BitmapUtils.bitmapDrawableToBitmap ( bd );
									Bitmap colorPin = BitmapUtils.colorBitmap (b, getResources().getColor(R.color.zentetix_color_primary));
									
									 googleMap.addMarker(new MarkerOptions()
					                    .position(lngLat)
					                    .icon(BitmapDescriptorFactory.fromBitmap(colorPin)));
									 
									// CircleOptions radius is in metres, so a 25 m light-grey
									// circle surrounds the pin; the camera then zooms to level 15.
									CircleOptions circleOpt = new CircleOptions().center(lngLat).radius(25); 
									
									googleMap.addCircle(circleOpt.strokeColor(Color.LTGRAY));
									googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));				
									// getInfoWindow returns null, so the map keeps its default
									// info window frame and asks getInfoContents for the inner
									// view, built from the address and city.
									googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
									{
										 @Override
									        public View getInfoContents(Marker marker) {
									            return (View) inflateMarkerView(address, city, null, marker)[0];
									        }

									        @Override
									        public View getInfoWindow(Marker marker) {
									            return null;
									        }
									});
									                                               
									// A tap on the info window opens a directions URI to the item.
									// The current GPS position is added as the start only when it
									// is not a zero pair; getGPS returning {0.0, 0.0} gives
									// "0.0"/"0.0", which matches, so the start is left out.
									googleMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {    											
										@Override
										public void onInfoWindowClick(Marker marker) {
											try {
												double[] geo = getGPS();
												String stringLatitude = String.valueOf(geo[0]);
									            String strinfLongitude = String.valueOf(geo[1]);
												
												// leave out the start address when the current location is unknown
												boolean hideMap = false;
												if (Utils.isEmpty(stringLatitude) || Utils.isEmpty(strinfLongitude) || stringLatitude.equals("0") && strinfLongitude.equals("0") || stringLatitude.equals("0.00") && strinfLongitude.equals("0.00") || stringLatitude.equals("0.0") && strinfLongitude.equals("0.0")) {
													hideMap = true;
												}
												
												String location = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude ;
												if (hideMap == false ) location +=  "&saddr=" + stringLatitude + "," + strinfLongitude;
												Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(location));
												Utils.copyBundleValue("isChild",  true, i);
								        		startActivity(i);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									 mapView.setVisibility(View.VISIBLE);
									
										}
									}

								});
					        }catch (NumberFormatException e) { 
								e.printStackTrace(); }
				     }
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no usable coordinates the whole map container is removed from the layout.
				ll.setVisibility(View.GONE);
			}
			TextView tvDetailAddress = (TextView) findViewById(R.id.address);     
			tvDetailAddress.setTextColor(stdTitleColor);   
			String add="";		
			// The address line joins the upper-cased address and city with ", " only when both are
			// present; address "a" and city "b" give "A, B", and a city alone gives "B".
			if (address != null && Utils.isNotEmpty(address)) add += address.toUpperCase();			
			if (city != null && Utils.isNotEmpty(city)) {
				if(add.length() >0) add += ", ";
				add +=city.toUpperCase();
			}
			
			tvDetailAddress.setText(add);
	        // The address text uses the same size setting as the web view body text.
	        if (IPConstants.app_settings.containsKey("app_std_text_box_size")){
				tvDetailAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
			}
	
	}


	/**
	 * Routes a form button tap. When forms require login and no login token exists, the session
	 * map decides: more than one entry is treated as logged in and opens the form; otherwise the
	 * login controller opens with the request details. Without that requirement the form opens
	 * directly.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> formMap) {
		
		try {
			// SettingsManager is created first if it has no instance yet, before the session
			// checks run.
			if(SettingsManager.getInstance() == null)
				SettingsManager.createInstance(mContext);
			if (formRequiresLogin && SessionProvider.haveLoginToken(this) == false) {
				
				loginMap = SessionProvider.sessionManager(this);
				
				if (loginMap.size() > 1) {
					startFormActivity(formMap);
				} else {
					try {						
						final String requestType = formMap.get("request_type");
						final String requestSection = formMap.get("request_section");
						Intent intent = new Intent(NewsDetailActivity.this,Factory.of(Controller.class).getControllerClass("LoginViewController") );
						// The Id and isInternalLink extras are forwarded only when both are
						// present on this screen's intent.
						if(getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
					        intent.putExtra("Id",getIntent().getStringExtra("Id"));	
					        intent.putExtra("isInternalLink",getIntent().getBooleanExtra("isInternalLink", false));			                    
				        }	
						intent.putExtra("fromParent", "NO");
						intent.putExtra("root_activity", "NewsDetailActivity");
						// Missing request_type and request_section default to "booking_basic" and
						// "news"; present values are trimmed.
						intent.putExtra("request_type", Utils.isEmpty(requestType)?"booking_basic":requestType.trim());
						intent.putExtra("request_section", Utils.isEmpty(requestSection)?"news":requestSection.trim());
						intent.putExtra("request_item_id", news_uniqueid);
						Utils.copyBundleValue("isChild", true, intent);
					    startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();				
				}					
					return;
				}
 			} else {
 				
 				startFormActivity(formMap);
 			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}	
	
	/**
	 * Opens FormViewActivity only when news_uniqueid is non-empty, mForms is non-empty and formMap
	 * has at least two entries. A form map holding only button_name therefore opens nothing.
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try {			
			if (Utils.isNotEmpty(news_uniqueid)) {
				try {
					Intent intent = new Intent(NewsDetailActivity.this, FormViewActivity.class );
					if(mForms!=null && mForms.size() > 0 && formMap.size() >=2) {
						final String requestType = formMap.get("request_type");
						final String requestSection = formMap.get("request_section");
						intent.putExtra("request_type", Utils.isEmpty(requestType)?"booking_basic":requestType.trim());
						intent.putExtra("request_section", Utils.isEmpty(requestSection)?"news":requestSection.trim());
						intent.putExtra("request_item_id", news_uniqueid);
						Utils.copyBundleValue("isChild", true, intent);
					  startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();				
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Cancels the detail task and the image task when they were started, before the activity is
	 * torn down.
	 */
	@Override
	protected void onDestroy() {
		if (newsDetailTask != null)
			newsDetailTask.cancel(true);
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);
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
	 * Parses the rating JSON and rebuilds the rating row. It renders only when the parsed map is
	 * non-empty, the rating container exists and rating widget styles are present; otherwise the
	 * container is hidden. Because it runs from onCreateContentView and again from RatingTask,
	 * every call starts by clearing the old cells.
	 */
	private void updateRatingView() {
		
		   Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
           LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class); 
           Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
           
           LinearLayout ll_rating_comments_view = (LinearLayout)findViewById(R.id.rating_comments_view);
           if(rating_map!=null && rating_map.size() > 0 && ll_rating_comments_view!=null &&  this.rating_widget_styles != null && this.rating_widget_styles.size() > 0  ){
        	   // clean rating comment view cells
        	   LinearLayout ratingView 		= (LinearLayout) ll_rating_comments_view.findViewById(R.id.rating_view);
        	   // Clearing both cells stops repeated calls from stacking duplicate symbols and
        	   // labels.
        	   if(ratingView != null) ratingView.removeAllViews();
        	   LinearLayout commentsView	= (LinearLayout) ll_rating_comments_view.findViewById(R.id.comments_view);
        	   if(commentsView != null) commentsView.removeAllViews();
        	   
        	   //renderer : description label
        	   TextView ratingDescriptionLabel =  new TextView(this);
        	   LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               llp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
               ratingDescriptionLabel.setLayoutParams(llp);
               ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
           	   ratingDescriptionLabel.setSingleLine(true);
 		       ratingDescriptionLabel.setMaxLines(1);
 		       // Each tag set on these views matches a key in rating_widget_styles
 		       // (ratingDescriptionLabel, ratingControl, reviewsCountLabel, leaveRatingCTALabel),
 		       // and the code below applies those styles.
 		       ratingDescriptionLabel.setTag("ratingDescriptionLabel");
 		       
 		       // set rating description text
 		      DecimalFormat df = new DecimalFormat("0.0");
 		      // The count is parsed through a float, so "12.0" gives 12; a missing or null count
 		      // gives 0.
 		      int ratingsCount = (rating_map.containsKey("count") && rating_map.get("count") != null)? (int)Float.parseFloat(rating_map.get("count").toString()) : 0;
 		      double averageRating = (rating_map.containsKey("average") && rating_map.get("average") != null)? Double.parseDouble(rating_map.get("average").toString()) : 0.0;
              // DecimalFormat follows the default locale. With a comma decimal separator, 4.0
              // becomes "4,0" and is trimmed to "4", while 3.5 stays "3,5"; with a dot separator
              // "4.0" is kept. Average 4.0 over 12 ratings therefore reads "<rating> 4/12" in a
              // comma locale.
              String average = df.format(averageRating)+""; 
              // if string ends with ",0" , then remove it
              if( average.endsWith(",0") ) average = average.replace(",0", "");
 		      ratingDescriptionLabel.setText(this.getResources().getString(R.string.rating)+" "+average +"/"+ratingsCount); 
 		      
 		      //rating renderer symbols 
 	          String fullSymbolGlyph = "";
 	          String halfSymbolGlyph = "";
 	          String emptySymbolGlyph = "";
 	          // Symbol sizes and spacing are given in dp and multiplied by this density; 20 dp at
 	          // density 2.0 becomes 40 px.
 	          float scale = this.getResources().getDisplayMetrics().density;
 	          int minSymbolSize 	= 20;
 	          int symbolsCount 		= 5;
 	          int symbolSpacing 	= 0;
 	          int symbolWidth 		= 20;
 	          int symbolHeight 		= 20;
 	          double ratingValue = averageRating;
 	          // intRatingValue counts the full symbols and remainder decides one half symbol. For
 	          // 3.7: 3.7 / 0.5 = 7.4 truncates to 7, and 7 - 2 * 3 = 1, giving three full, one
 	          // half and one empty of five. For 3.4: 6.8 gives 6 and remainder 0, so there is no
 	          // half.
 	          int intRatingValue = (int)(ratingValue / 1);
 	          int remainder = (int)(ratingValue / 0.5) - ( 2 * intRatingValue) ;
 	          Typeface symbolsFont = null;
 	          
 	          // Glyphs default to empty strings, so a missing glyph setting renders blank cells;
 	          // without a configured font the typeface stays null.
 	          if(this.rating_control_build_params.containsKey("rating_symbol_font")  && this.rating_control_build_params.get("rating_symbol_font")  != null ){
 	        	  symbolsFont = FontManager.getInstance(this).getFont(this.rating_control_build_params.get("rating_symbol_font").toString());		
              }
              
 	         if(this.rating_control_build_params.containsKey("rating_symbol_full_glyph")  && this.rating_control_build_params.get("rating_symbol_full_glyph")  != null ){
	        	  fullSymbolGlyph = this.rating_control_build_params.get("rating_symbol_full_glyph").toString();		
             }
 	         
 	        if(this.rating_control_build_params.containsKey("rating_symbol_half_glyph")  && this.rating_control_build_params.get("rating_symbol_half_glyph")  != null ){
 	        	halfSymbolGlyph = this.rating_control_build_params.get("rating_symbol_half_glyph").toString();		
           }
	         
	         if(this.rating_control_build_params.containsKey("rating_symbol_empty_glyph")  && this.rating_control_build_params.get("rating_symbol_empty_glyph")  != null ){
	        	 emptySymbolGlyph = this.rating_control_build_params.get("rating_symbol_empty_glyph").toString();		
            }
	         
	         //symbol count
 	        if(this.rating_control_build_params.containsKey("rating_symbols_count")  && this.rating_control_build_params.get("rating_symbols_count")  != null ){
 	        	// The symbol count comes from the build params, parsed through a float; "10" gives
 	        	// ten cells and 0 gives none.
 	        	symbolsCount =  (int)Float.parseFloat(this.rating_control_build_params.get("rating_symbols_count").toString());		
            }
	         
 	        // symbol spacing
 	        if(this.rating_control_build_params.containsKey("rating_symbol_spacing")  && this.rating_control_build_params.get("rating_symbol_spacing")  != null ){
 	        	symbolSpacing =  (int)Float.parseFloat(this.rating_control_build_params.get("rating_symbol_spacing").toString());		
            }
 	      
 	       // symbol width
 	       if(this.rating_control_build_params.containsKey("rating_symbol_width")  && this.rating_control_build_params.get("rating_symbol_width")  != null ){
	        	// Width and height fall back to minSymbolSize, 20, when they are not configured.
	        	symbolWidth =  (int)Float.parseFloat(this.rating_control_build_params.get("rating_symbol_width").toString());		
        }else{
        	symbolWidth = minSymbolSize;
        }
 	       
 	       // symbol height
 	      if(this.rating_control_build_params.containsKey("rating_symbol_height")  && this.rating_control_build_params.get("rating_symbol_height")  != null ){
	        	symbolHeight =  (int)Float.parseFloat(this.rating_control_build_params.get("rating_symbol_height").toString());		
       }else{
       	symbolHeight = minSymbolSize;
       }
 	      
 	     LinearLayout  symbolsContainer       = new LinearLayout(this);
         LinearLayout.LayoutParams llp2       = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         llp2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
         symbolsContainer.setLayoutParams(llp2);
         symbolsContainer.setOrientation(LinearLayout.HORIZONTAL);
         symbolsContainer.setTag("ratingControl");
         TextView[] symbols   = new TextView[symbolsCount];
           
         for(int i=0; i < symbolsCount ; i++ ){
          	  symbols[i]	  					= new TextView(this);
          	  // Each cell is width x height dp scaled to px, with a right margin of symbolSpacing
          	  // dp.
          	  LinearLayout.LayoutParams llp3  	= new LinearLayout.LayoutParams((int)(symbolWidth * scale) ,(int)(symbolHeight * scale));
                llp3.gravity        			= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                llp3.rightMargin   	 			= (int) (symbolSpacing * scale);
                symbols[i].setLayoutParams(llp3);
                symbols[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                symbols[i].setSingleLine(true);
                symbols[i].setMaxLines(1);
                symbols[i].setTypeface(symbolsFont);
                symbolsContainer.addView(symbols[i]);
 	       }
         
         // A rating_message_view_on_top value above zero puts the text above the symbols;
         // otherwise the symbols come first.
         boolean renderMessageOnTop = (this.rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(this.rating_control_build_params.get("rating_message_view_on_top").toString())>0) ? true:false;	   	
         if(renderMessageOnTop){
        	 ratingView.addView(ratingDescriptionLabel);
        	 ratingView.addView(symbolsContainer);
         }else{
        	 ratingView.addView(symbolsContainer);
        	 ratingView.addView(ratingDescriptionLabel);
         }
     
         // The first intRatingValue cells get the full glyph, the next remainder cells the half
         // glyph and the rest the empty glyph.
         for(int i = 0; i < symbolsCount; i++){
         	if(i < intRatingValue){
         		symbols[i].setText(fullSymbolGlyph);
              }else if(i < intRatingValue + remainder){
              	symbols[i].setText(halfSymbolGlyph);
              }else{
              	symbols[i].setText(emptySymbolGlyph);
              }	
         }
         
         //style rating container
         if(this.rating_widget_styles.containsKey("#")){
        	 // The "#" style applies to the whole rating container; each style map is converted to
        	 // a JSON object for MIAStyler.
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("#");
        	 MIAStyler.bindStyle(this, ll_rating_comments_view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles)));
         }
         
         // style description label
         if(this.rating_widget_styles.containsKey("ratingDescriptionLabel")){
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("ratingDescriptionLabel");
        	 MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles)));
         }
         
         //style rating symbols
         if(this.rating_widget_styles.containsKey("ratingControl")){
        	 // One ratingControl style is applied to every symbol cell.
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("ratingControl");
        	 for(int i = 0 ; i < symbolsCount; i++   )
        	 MIAStyler.bindStyle(this, symbols[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles))); 
         }
         
         
         if(this.rating_widget_styles.containsKey("leaveRatingContainer")){
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("leaveRatingContainer");
        	 int commentsViewBgColor = ColorParser.parseColor(styles.get("background-color").toString());
        	 // This style must provide background-color and border-radius; the background uses
        	 // that one colour for fill and border, and the padding is 4 dp on every side.
        	 commentsView.setBackgroundDrawable(Utils.getCustomDrawable(this, commentsViewBgColor, commentsViewBgColor, commentsViewBgColor, 0.0f, Float.parseFloat(styles.get("border-radius").toString()) ,0.0f ));
        	 commentsView.setPadding((int)(1*4 * scale), (int)(1*4 * scale), (int)(1*4 * scale), (int)(1*4 * scale));
         }
         
         //render comments count label and cta label
         TextView ratingsCountLabel =  new TextView(this);
         llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
         ratingsCountLabel.setLayoutParams(llp);
         ratingsCountLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
         ratingsCountLabel.setSingleLine(true);
         ratingsCountLabel.setMaxLines(1);
         ratingsCountLabel.setTag("reviewsCountLabel");
         // Reads "<count> <rating_count string>", using the integer count parsed above.
         ratingsCountLabel.setText(ratingsCount + " " + this.getResources().getString(R.string.rating_count)); 
         
         TextView leaveRatingCTALabel =  new TextView(this);
         llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
         leaveRatingCTALabel.setLayoutParams(llp);
         leaveRatingCTALabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
         leaveRatingCTALabel.setSingleLine(true);
         leaveRatingCTALabel.setMaxLines(1);
         leaveRatingCTALabel.setTag("leaveRatingCTALabel");
         leaveRatingCTALabel.setText(this.getResources().getString(R.string.leave_your_own));
         
         // The count label and the call-to-action label sit in the comments cell, which has its
         // own tap target below.
         commentsView.addView(ratingsCountLabel);
         commentsView.addView(leaveRatingCTALabel);
         
         if(this.rating_widget_styles.containsKey("reviewsCountLabel")){
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("reviewsCountLabel");
        	 MIAStyler.bindStyle(this, ratingsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles))); 
         }
         
         if(this.rating_widget_styles.containsKey("leaveRatingCTALabel")){
        	 LinkedTreeMap<String, Object> styles =(LinkedTreeMap<String, Object>)this.rating_widget_styles.get("leaveRatingCTALabel");
        	 MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles))); 
         }
         
        // user_has_rated counts as true only when it parses to a number above zero.
        boolean usedHasRated = (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null )? Float.parseFloat(rating_map.get("user_has_rated").toString())>0 : false;
        // Tapping the symbols leads to one of three outcomes: a notice if the user has already
        // rated, the login controller if there is no session token, or the rating form screen. Any
        // exception on the way shows a generic error dialog.
        ratingView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
				Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);
				
				try {
					
					String token = SessionProvider.getSessionToken(NewsDetailActivity.this);
					if(usedHasRated){
						AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
	        			builder.setTitle(NewsDetailActivity.this.getResources().getString(R.string.rating_already_left)); 
	        			builder.setPositiveButton(NewsDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	dialog.dismiss();
	                        }
	                    });
	        			builder.show();
					}else if(token == null || token.length()<=0 ){
       				
			        	Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController") );
						intent.putExtra("isChild", true);
						
			        	startActivity(intent);   				
					
					}else{
		                 // The target screen is resolved from rating_container_id. Content id,
		                 // section and content type are passed under the keys content_id,
		                 // section_id and content_type when present in the rating map.
		                 Intent iiii =  NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                         
                         if(rating_map.containsKey("content_id") && rating_map.get("content_id")!=null)
                        	 iiii.putExtra("content_id", rating_map.get("content_id").toString());
                         if(rating_map.containsKey("section") && rating_map.get("section")!=null)
                        	 iiii.putExtra("section_id", rating_map.get("section").toString());
                         if(rating_map.containsKey("content_type") && rating_map.get("content_type")!=null)
                        	 iiii.putExtra("content_type", rating_map.get("content_type").toString());	           
		                             
		                 iiii.putExtra("isChild", true);
		                 // The form URL carries the app user id, the rating section and content
		                 // id, the session token, the locale's language code and the hide_review
		                 // setting; the start goes through permission requests first.
		                 iiii.putExtra("url", "https://ratings.app-backend.example/html/ratings/form.php?userid="+NewsDetailActivity.this.getResources().getString(R.string.user_id)+"&section="+rating_map.get("section").toString()+"&contentid="+rating_map.get("content_id").toString()+"&token="+SessionProvider.getSessionToken(NewsDetailActivity.this.mContext)+"&ccode="+LocaleUtils.getInstance().getLocale(NewsDetailActivity.this).getLanguage()+"&hide_review="+IPConstants.getKeySafely("hide_review"));
		                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), iiii);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
           			builder.setTitle(NewsDetailActivity.this.getResources().getString(R.string.std_error_title)); 
           			builder.setPositiveButton(NewsDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        }
                    });
           			builder.show();
				}
			}
		});
        
        commentsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
				try {
					                
					         // Tapping the count area opens the rating_listings_container_id
					         // screen. Here the extra keys are content_id, section and
					         // contenttype, plus userid.
					         Intent iiii =  NavigationFactory.getInstance().getIntentByInstance(getContext(),rating_listings_container_id);
	                         if(rating_map.containsKey("content_id") && rating_map.get("content_id")!=null)
	                        	 iiii.putExtra("content_id", rating_map.get("content_id").toString());
	                         if(rating_map.containsKey("section") && rating_map.get("section")!=null)
	                        	 iiii.putExtra("section", rating_map.get("section").toString());
	                         if(rating_map.containsKey("content_type") && rating_map.get("content_type")!=null)
	                        	 iiii.putExtra("contenttype", rating_map.get("content_type").toString());
	                         //ITEM DETAIL                    
				             iiii.putExtra("userid",getResources().getString(R.string.user_id));
				             iiii.putExtra("isChild", true);
		                     // The list URL carries the user id, section, content id, language
		                     // code and hide_review, but no session token.
		                     iiii.putExtra("url", "http://ratings.app-backend.example/html/ratings/list.php?userid="+NewsDetailActivity.this.getResources().getString(R.string.user_id)+"&section="+rating_map.get("section").toString()+"&userid="+getResources().getString(R.string.user_id)+"&contentid="+rating_map.get("content_id").toString()+"&ccode="+LocaleUtils.getInstance().getLocale(NewsDetailActivity.this).getLanguage()+"&hide_review="+IPConstants.getKeySafely("hide_review"));
		                     NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), iiii);
				             
				     
					
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
           			builder.setTitle(NewsDetailActivity.this.getResources().getString(R.string.std_error_title)); 
           			builder.setPositiveButton(NewsDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        }
                    });
           			builder.show();
				}
			}
		});
         
        
           }else if(ll_rating_comments_view!=null){
        	   // No rating data or no styles: the rating container is removed from the layout.
        	   ll_rating_comments_view.setVisibility(View.GONE);
           }
           	
           // Independently of the data, a fromFavorites extra equal to "YES" (ignoring case) hides
           // the rating container.
           if(Utils.hasBundleValue(getIntent(), "fromFavorites") && Utils.getBundleValue(getIntent(), "fromFavorites") != null && Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES"))
           {
        	   ll_rating_comments_view.setVisibility(View.GONE); 
           }
               
	}
	
	
	
	/**
	 * Refreshes only the rating. In the background it repeats the detail request through
	 * newsDetailTask.setupRequest, and onPostExecute on the UI thread takes the rating from the
	 * first data entry and rebuilds the rating row; the rest of the page is left as it is.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

		private MultiProductObject data = null;

		@Override
		protected Void doInBackground(Void... params) {
			data = null;
			// Nothing is fetched offline or when no detail task exists; data then stays null and
			// onPostExecute does nothing.
			if(haveNetConnection() && newsDetailTask != null){
				String queryURL = newsDetailTask.setupRequest();			
				String strResponse = query(queryURL);
				data = parseJSONWithMultiProducts(strResponse);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (data != null) {
				try {
					// An empty data array throws on get(0) and is caught, leaving the current
					// rating view unchanged.
					ConcurrentHashMap<String, String> responseData =  (ConcurrentHashMap<String, String>) data.getDataArray()
				    		.get(0);
					rating = responseData.get("rating");
					updateRatingView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Blocking GET with a new client per call and a 5000 ms connection timeout. Any failure
		 * returns an empty string, and the connection manager is shut down in the finally block on
		 * every path.
		 */
		private  String query(String urlString) {
			
			String strResponse = "";
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			HttpGet getRequest = new HttpGet(urlString);
			try	{
				HttpResponse getResponse = httpClient.execute(getRequest);
				if(getResponse != null){
					HttpEntity httpEntity = getResponse.getEntity();
					if(httpEntity != null){
						try{
							strResponse = EntityUtils.toString(httpEntity,"UTF-8");
						}catch (Exception e){							
						}
					}
				}
			}catch (Exception e){				
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return strResponse;
		}
	}
	
	
	/**
	 * Each resume, including the first one right after onCreate, starts a RatingTask, so the
	 * rating row is refreshed after returning from the rating form.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new RatingTask().execute();
		if(comments_view!=null) comments_view.update();
	}
	
	
	/**
	 * Opens the linked location. Offline it records haveNet as false and shows the offline toast.
	 * Online it ignores taps while btnIsClicked is set, cancels any earlier location task, and
	 * requests the location only when locationUniqueID is non-empty.
	 */
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (haveNetConnection()){
				haveNet=true;
				if (!btnIsClicked) {
						btnIsClicked = true;
						if (mLocationDetailTask != null){ 
							mLocationDetailTask.cancel(true);
							mLocationDetailTask = null;
						}
						if (Utils.isNotEmpty(locationUniqueID)) {
							mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
							String queryURL = mLocationDetailTask.setupRequest();				
							mLocationDetailTask.run(queryURL);
						}
				}
		
		}else{
			haveNet=false;
			showOfflineToast3();
		}			 
		}
	};
	
	
	/**
	 * Loads the news detail. The constructor passes this activity and false to the task
	 * superclass; run(url) delivers the URL to doInBackground. The screen is built by posting
	 * onCreateContentView to the UI thread rather than in onPostExecute.
	 */
	private class NewsDetailRestAsyncTask extends  AsyncTask{
		 private String newsUniqueId = "";
		 NewsDetailRestAsyncTask(String uniqueId, boolean resetKeys) {
			super(NewsDetailActivity.this.getActivity(), false);
			newsUniqueId = uniqueId;		    	
		   }
		 @Override
		
		  protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# urls[0] = " + urls[0]);
			Logger.onChannel(Channel.DEBUG, "# offlineBody = " + offlineBody);
			Logger.onChannel(Channel.DEBUG, "# loadingDialog = " + loadingDialog);
			  
			Cursor itemDetailCursor = null;
			// Online path: query, parse, fill detailMap and productMap, parse comments, post the
			// page build, then store the data in the local news table. The database write runs
			// after the build has been posted.
			if(haveNet){
			   String queryURL = urls[0];
			   
			   try{
				 
				   String strResponse  = queryRESTurl(getActivity(), queryURL, offlineBody, loadingDialog);
				   MultiProductObject data = parseJSONWithMultiProducts(strResponse);				   
				   // Both maps are replaced before the data check. With an empty data array
				   // nothing is posted, so the progress dialog from onCreate stays open and the
				   // scroll view stays hidden.
				   detailMap 	= new ConcurrentHashMap<String, String>();
		           productMap 	= new ConcurrentHashMap<String, String>();
		           
				   if(data!= null&&data.getDataArray().size()>0){
						
							try{ detailMap.putAll((Map) data.getDataArray().get(0));
							 // A product_id value is copied to a productid key in the first
							 // product before that product is copied. A failure here, such as no
							 // products, is printed after detailMap has already been filled, so
							 // the page is still built.
							 if(((HashMap) data.getProductsArray().get(0)).containsKey("product_id"))	 
								 	((HashMap) data.getProductsArray().get(0)).put("productid", ((HashMap) data.getProductsArray().get(0)).get("product_id"));
								productMap.putAll((Map) data.getProductsArray().get(0));
							}catch (Exception e) {
								e.printStackTrace();
							}
					   
							/* COMMENTS/REVIEW/STAR RATING DATA PROCESSOR */
						   String commentPlainJSON = detailMap.get("comments");
						   // getComments parses the comments JSON into the comments list that
						   // onCreateContentView passes to the comments view.
						   getComments(commentPlainJSON); //* parse comments json
				   
							
			        	   runOnUiThread(new Runnable() {
			        		     public void run() {
			        		    		 onCreateContentView();
			        		     }   
			        		});	
						   mDatabaseHelper.createOrUpdate(data.getDataArray(), mGalleryImages, "app_news ","yes");
				   }
			   }catch(Exception ex){
				  ex.printStackTrace();
			   }
			}else{
				// Offline path: the cached row is read by uniqueid from the news table, and its
				// first converted entry becomes detailMap. productMap is left empty, and the
				// cursor is released after use.
				if(newsUniqueId != null && newsUniqueId.trim().length() != 0){
					itemDetailCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_NEWS, newsUniqueId);
					if(itemDetailCursor.getCount() > 0){
						itemDetailCursor.moveToFirst();
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArray =converter(itemDetailCursor);
						detailMap 	= new ConcurrentHashMap<String, String>();
				           productMap 	= new ConcurrentHashMap<String, String>();
				           
						   if(detailArray!= null&&detailArray.size()>0){
									detailMap = detailArray.get(0);
									runOnUiThread(new Runnable() {
						        		     public void run() {
						        		    		 onCreateContentView();
						        		     }   
						        		});	
						   }
					}
				}
				Utils.manageCursor(itemDetailCursor);
			}
			  
			  return null;
		  }
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
		}
		
		@Override
		public String setupRequest(){
			// For an id 42 this returns the "getnews" base URL followed by
			// "&uniqid=42&currency=<default currency>&app_version=2".
			String baseURL = getBaseUrl("getnews");
			String newCallParameters = "&uniqid="+this.newsUniqueId +"&currency="+ getDefCurrency()+"&app_version=2";
			return  baseURL + newCallParameters;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArray) {
		}
	}
	
		// * LOCATION DETAIL ASYNC REQUEST
		
		private class LocationDetailRestAsyncTask extends  AsyncTask{
				/**
				 * Loads a linked location and opens its detail screen. Online, a non-empty parsed
				 * result opens the location controller with only the uniqueid and then stores the
				 * result in the local locations table. Offline, the screen opens only if a cached
				 * row exists.
				 */
				private String locationUniqueId = "";
				LocationDetailRestAsyncTask(String uniqueId, boolean resetKeys) {
					super(NewsDetailActivity.this.getActivity(), false);
					locationUniqueId = uniqueId;		    	
				   }
				 @Override
				
				  protected Void doInBackground(String... urls) {
					  // the request URL may carry the session token; keep it out of the log
					  Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + String.valueOf(urls[0]).replaceAll("&token=[^&]*", "&token=***"));
					  CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArray = null;
					  if(haveNet){
						   String queryURL = urls[0];
						   String strResponse  = queryRESTurl(getActivity(), queryURL, offlineBody, loadingDialog); 
						   
						   detailArray = parseDetailJSON(strResponse);
						   
						   if(photo !=null && photo.length > 0){
							   ArrayList<String> photoArray = new ArrayList<String>();
							   for(int i = 0; i < photo.length;i++){
								   String theURL = photo[i].getImage();
								   photoArray.add(theURL);
							   }
						   }
						   // The location screen receives only the id; the parsed array is stored
						   // locally right after the start is posted.
						   if(detailArray!= null&&detailArray.size()>0){
							   runOnUiThread(new Runnable() {
							     public void run() {							    	
							    	 try {								
										Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));	
								        intent.putExtra("uniqueid", locationUniqueId);
								        Utils.copyBundleValue("isChild", true, intent);
								        startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}							       
							     }   
							});
							
							mDatabaseHelper.createOrUpdate(detailArray, mGalleryImages, "app_locations","yes");
							
						} 
					  }else {
						  // With no cached row nothing opens; the cursor is released whenever one
						  // was returned.
						  if(Utils.isNotEmpty(locationUniqueId)){
							 
							  Cursor locationDetailCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
							  
							  if(locationDetailCursor != null){
								  if( locationDetailCursor.getCount() > 0){
									  locationDetailCursor.moveToFirst();
									  runOnUiThread(new Runnable() {
									     public void run() {				 
									    	 try {								
										    	Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));	
										        intent.putExtra("uniqueid", locationUniqueId);
										        Utils.copyBundleValue("isChild", true, intent);
										        startActivity(intent);
									    	} catch (Exception e) {
										    e.printStackTrace();
										}			    	 
									    }   
									});
								  }
								  Utils.manageCursor(locationDetailCursor);
							  }
							  
						  }
						
					  }
					 return null;
				  }
				
				@Override
				protected void onPostExecute(Void result) {
					// Runs after both the online and the offline paths and re-enables the internal
					// link button.
					super.onPostExecute(result);		
					btnIsClicked = false;
				}
				
				 @Override
				 public String setupRequest(){
					// The session token is appended as &token= only when it is non-empty, so
					// without a session the URL is the "getlocations" base plus "&uniqid=<id>".
					String baseURL = getBaseUrl("getlocations");
					String sessionToken = "";
					String loginUrlParam = "";	
					if(SessionProvider.getSessionToken(mContext) !=null && 	SessionProvider.getSessionToken(mContext).length() > 0) {
						 sessionToken = SessionProvider.getSessionToken(mContext);
						 loginUrlParam = "&token="+sessionToken;
					}
					
					String newCallParameters = "&uniqid="+this.locationUniqueId + loginUrlParam ;
					return  baseURL + newCallParameters;
				}

				@Override
				public void onPrePostExecute(
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailArray) {
				}
			}
	
	
}
