/*
 * Shows the detail screen for one service record. onCreate resolves the service id from the
 * launching intent's extras and JSON argument strings, then starts ServiceDetailAsyncTask. That
 * task reads the record from the server, or from the local database when offline, into detailMap
 * and posts onCreateContentView to the UI thread. onCreateContentView builds every section from
 * detailMap and the IPConstants.app_settings theme keys, and it runs again on each reload, such as
 * after a photo upload, so it clears each button container before adding views. Form buttons go
 * through switchActivity, which may send the user to login first, and then to startFormActivity.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceDetailActivity extends PayPalPaymentActivity {
    /**
     * Link chosen near the end of onCreateContentView: link_url_1 when both links exist,
     * link_url_2 when only it exists, otherwise the app_std_app_default_url setting.
     */
    private String mUrl;
    /**
     * Raw latitude and longitude strings of the last loaded detail, copied from detailMap on each
     * pass of onCreateContentView.
     */
    private String mLat, mLng;
    private TextView tvAddressText;
    private Marker mMarker;
    /**
     * Place name from the location_name entry. inflateMarkerView shows it uppercased as the info
     * window title, or hides the title when it is empty.
     */
    private String locationName;
    /**
     * Address line built in onCreateContentView. It is shown under the map, and inflateMarkerView
     * builds its custom view only when this is non-empty.
     */
    private String fullAddress;
    private HackyViewPager mPager;
    /**
     * Current detail loader. It is replaced when a photo upload succeeds and cancelled in
     * onDestroy.
     */
    private ServiceDetailAsyncTask serviceDetailTask;
    private DownloadImagesTask downloadImageTask;
    private MIAPhotoGallery userPhotoGallery;
    private UserCommentsView comments_view;
    /**
     * True only when detail_context.controller_args.form-requires-login parses to a number above
     * zero. switchActivity then asks for login before opening a form.
     */
    private boolean formRequiresLogin = false;

    /**
     * Id of the service to load. When no extra or argument provides one it stays empty, and
     * onCreate starts no request.
     */
    private String service_uniqueid = "";
    /**
     * Root view of the map fragment, set only when the record has a usable location.
     */
    View mapView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	LinkedTreeMap<String, Object> origIntentMap;
        // The launch arguments arrive either as a legacy_args JSON string or nested under
        // legacy_args inside controller_args. Any parse failure, including missing extras, leaves
        // an empty map rather than null.
        try {
        	origIntentMap = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
        }catch(Exception e){ origIntentMap = new LinkedTreeMap<String, Object>(); }
        // Reached only when parsing returned null without throwing, so the nested controller_args
        // form is tried next.
        if(origIntentMap == null)
        {
	        try {
	        	origIntentMap = (LinkedTreeMap<String, Object>) ((LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class)).get("legacy_args");
	        }catch(Exception e){ origIntentMap = new LinkedTreeMap<String, Object>(); }
    	}
        
    	LinkedTreeMap<String, Object> detailContextMap = null;
        try {
        	// A missing detail_context key gives null here, which makes the next block throw and
        	// leave formRequiresLogin false. Only a failed cast yields the empty map.
        	detailContextMap = (LinkedTreeMap<String, Object>) origIntentMap.get("detail_context");
        }
        catch(Exception e) {detailContextMap = new LinkedTreeMap<String, Object>();}
        
        try {
        	// The flag is turned into text and parsed as a float, so a value such as 1 or 1.0
        	// gives true, while 0, a word such as yes, or a missing key gives false.
        	formRequiresLogin = Float.parseFloat("" + ((LinkedTreeMap<String, Object>) detailContextMap.get("controller_args")).get("form-requires-login")) > 0 ? true : false;
        }
        catch(Exception e) {formRequiresLogin = false;}
    	
        //sobrescrive el bg del windows con el asignado en este item de navigation.
        if(this.getIntent().getExtras().getString("custom_bg") != null && this.getIntent().getExtras().getString("custom_bg").length() > 0) {
        	String base64_bg = this.getIntent().getExtras().getString("custom_bg");
        	bgContainer.loadImage(IPConstants.getKeySafely(base64_bg), true, null);
        } else if(IPConstants.app_settings.containsKey("app_custom_service_bg"))
        {
        	bgContainer.loadImage(IPConstants.getKeySafely("app_custom_service_bg"), true, null);
        }

        // detailView is the inflated layout that onCreateContentView later searches for most of
        // its views.
        detailView = setContentView(R.layout.service_details_view_layout2, R.id.services_main_scroll_container);

        // Setup scroll view
        setScrollView();
        Utils.getBundleValues(this);

        // expects an id, but a uniqueid may be given as well
        if(getIntent().hasExtra("id")) {
            // The sources are read in a fixed order, and each later one overwrites the earlier:
            // id, then uniqueid, then controller_args.uniqueid, then context_args.uniqueid.
            // productsParentId is set to the same id each time.
            service_uniqueid = getIntent().getStringExtra("id");
            this.productsParentId = service_uniqueid;
        }

        if(getIntent().hasExtra("uniqueid")) {
        	service_uniqueid = getIntent().getStringExtra("uniqueid");
            this.productsParentId = service_uniqueid;
        }

        try {
            // A missing or non-JSON controller_args extra throws here and is only logged, so the
            // id found so far is kept.
            String argsString = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
            LinkedTreeMap<String, Object> argsParams = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(argsString, LinkedTreeMap.class);
            if(argsParams.containsKey("uniqueid") && argsParams.get("uniqueid") != null) {
                service_uniqueid = argsParams.get("uniqueid").toString();
                this.productsParentId = service_uniqueid;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            String argsString = Utils.getBundleValue(getActivity().getIntent(), "context_args").toString();
            LinkedTreeMap<String, Object> argsParams = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(argsString, LinkedTreeMap.class);
            if(argsParams.containsKey("uniqueid") && argsParams.get("uniqueid") != null) {
                service_uniqueid = argsParams.get("uniqueid").toString();
                this.productsParentId = service_uniqueid;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The scroll view stays hidden and the progress dialog stays open until
        // onCreateContentView runs with the loaded data. The request URL is also stored under
        // detail_view_url in the app preferences.
        if((Utils.isNotEmpty(service_uniqueid))) {
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);
            serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
            String url = serviceDetailTask.setupRequest();

            mAppPreference.putString("detail_view_url", url);
            serviceDetailTask.run(url);
        }

        if (findViewById(R.id.services_main_scroll_container) != null) {
            // The theme background is applied to the scroll container once the content layout is
            // in place.
            findViewById(R.id.services_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }

    
    /**
     * Builds the whole screen from detailMap. ServiceDetailAsyncTask posts it after each load, so
     * it can run several times on one activity and must leave views in the same state each time.
     */
    @Override
	public void onCreateContentView() {
    	
        // Every field is read up front as a string, and a key that is not in the map gives null.
        String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String cat_name = detailMap.get("category");
        String cat_id = detailMap.get("category_id");
        String cat_info = detailMap.get("category_info");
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
        String rating = detailMap.get("rating");
        String social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        String uniqueid = detailMap.get("uniqueid");
        String _zip = detailMap.get("zip");

        // Blank or whitespace-only link names fall back to the std_link_website string, so
        // link_name_1 and link_name_2 are never null.
        String link_name_1 = (detailMap.get("link_name_1") != null && detailMap.get("link_name_1").trim().length() > 0) ? detailMap.get("link_name_1") : getString(R.string.std_link_website);
        String link_name_2 = (detailMap.get("link_name_2") != null && detailMap.get("link_name_2").trim().length() > 0) ? detailMap.get("link_name_2") : getString(R.string.std_link_website);

        // Links pass through Utils.urlBuilder, and later code checks the results for emptiness and
        // length.
        String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        String app_link_android = detailMap.get("app_link_android");
        String url = Utils.urlBuilder(detailMap.get("url"));
        String website = Utils.urlBuilder(detailMap.get("website"));
        String ugc_images = detailMap.get("ugc_images");
        
        // These values are written into this activity's own intent. The add-favorites handler
        // serializes that intent's bundle values, so the location, title and image are stored with
        // the favorite.
        Utils.copyBundleValue("lat", lat, this.getIntent());
        Utils.copyBundleValue("lng", lng, this.getIntent());
        Utils.copyBundleValue("name", name, this.getIntent());
        Utils.copyBundleValue("title", title, this.getIntent());
        Utils.copyBundleValue("image", image, this.getIntent());
        Utils.copyBundleValue("address", address, this.getIntent());

        String navBarTitle = detailMap.get("title");

        int navBarTintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        //seteamos titulo del navigation si no tiene logo.
        if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
            this.ableNavText(navBarTitle, navBarTintColor);

        scrollViewBottomPadResId = R.id.buy_now_view_pad;

        super.onCreateContentView();

        // The border radius comes from settings; a non-numeric value is logged and leaves 0.
        int boxRounding = 0;
        try {
            boxRounding = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        int box_margin = 0;
        int border_size = 0;
        // Full-width boxes get no rounding, margin or border. Otherwise boxes get a 10-pixel side
        // margin and a 2-pixel border.
        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            boxRounding = 0;
            box_margin = 0;
        } else {
            box_margin = 10;
            border_size = 2;
        }

        // The setting value clear means a transparent color, and any other value is parsed as a
        // color.
        int title_text_color = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        int subtitle_text_color = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));
        int standard_text_color = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));

        int box_border_color = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
        // The border alpha is 0 for clear and 255 for any other color.
        int box_border_alpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;

        int box_bg_color = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        // The background alpha is a fraction from 0 to 1 scaled to 0–255 and rounded. For example,
        // 0.8 gives 204 and 0.5 gives 128, because 127.5 rounds up.
        int box_bg_alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

        // Offline, a sync bar reports on the cached record. With an insertdate it shows that date;
        // without one it shows the uncompleted message and a warning icon and hides the time view.
        if (!haveNet) {
            LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
            syncLayout.setVisibility(View.VISIBLE);
            LinearLayout mSyncBarLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
            TextView tvSync = (TextView) mSyncBarLayout.findViewById(R.id.tvSync);
            TextView tvSyncDate = (TextView) mSyncBarLayout.findViewById(R.id.tvSyncTime);
            tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
            tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());

            String dateTime = detailMap.get("insertdate");
            if (Utils.isEmpty(dateTime)) {
                tvSync.setText(getString(R.string.last_synced_uncompleted));
                tvSyncDate.setVisibility(View.GONE);
                AwesomeTextView tvAwesomeIcon = (AwesomeTextView) mSyncBarLayout.findViewById(R.id.tvAlertIcon);
                tvAwesomeIcon.setVisibility(View.VISIBLE);
                tvAwesomeIcon.setIconByKey("icon_warning_sign");


            } else {
                tvSync.setText(getString(R.string.last_synced_completed));
                tvSyncDate.setText(dateTime);
            }
        }
        LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);
        float radius = boxRounding;
        // The same shaped background is built again for the map container below, so both boxes
        // match.
        detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radius, box_bg_color, box_border_color, box_bg_alpha, box_border_alpha, border_size, null));

        TextView tvName = (TextView) findViewById(R.id.name);
        tvName.setTextColor(title_text_color);
        // The title is set here and set again below if uppercase titles are configured.
        tvName.setText(detailMap.get("title"));

        TextView subtitle = (TextView) detailView.findViewById(R.id.subtitle);
        subtitle.setTextColor(subtitle_text_color);
        subtitle.setText(Utils.capitalizeFirstLetter(detailMap.get("subtitle")));//subtitle
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))
            subtitle.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android")));
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
            subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
        // The subtitle row is hidden when the value is null or empty.
        if (detailMap.get("subtitle") == null || detailMap.get("subtitle").length() == 0)
            subtitle.setVisibility(View.GONE);



        MIAWebView mWebView = (MIAWebView) detailView.findViewById(R.id.text);
        String mText = detailMap.get("text");
        if(mText == null)
            mText = "";

        // The text gets a CSS prefix. When a text font setting exists, it adds a @font-face
        // pointing to that .ttf in the app fonts directory and a body font size in px from
        // app_std_text_box_size. A FontAwesome face from the assets is always added.
        String html = "";
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            String font = IPConstants.getKeySafely("app_std_text_box_font_android");
            
            String fontpath = "file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + font + ".ttf";
            html = "<style type='text/css'>@font-face {font-family: MyFont;src: url('" + fontpath + "')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
        }
        html += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
        // The base URL is null; the CSS names its fonts with absolute file: URLs.
        mWebView.loadDataWithBaseURL(null, html + mText, "text/html", "UTF-8", null);

        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
            // Uppercase titles use setAllCaps, and the title text is then set once more.
            tvName.setAllCaps(true);
            tvName.setText(detailMap.get("title"));
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
            tvName.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));

        if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
            tvName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));

        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
            FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));

        // Match-parent parameters with side margins from box_margin and 5 pixels above and below
        // are applied to the text box.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        //margen para la caja de informacion
        params.setMargins(box_margin, 5, box_margin, 5);
        detailContainer.setLayoutParams(params);

        locationName = detailMap.get("location_name");
        String city_name = detailMap.get("city");

        tvAddressText = (TextView) findViewById(R.id.address);

        locationName = detailMap.get("location_name");
        // fullAddress is a field, so it is cleared first to drop the value from an earlier pass of
        // this method. It then becomes "address , city", for example "Main st , Lima".
        fullAddress = null;
        String fullAddress_aux = Utils.capitalizeFirstLetters(detailMap.get("address"));
        if (fullAddress != null && Utils.isNotEmpty(fullAddress_aux))
            fullAddress = fullAddress.concat(fullAddress_aux);

        // fullAddress is null at this point on every pass, so this line always sets it.
        if (fullAddress == null || fullAddress.length() == 0) {
            fullAddress = fullAddress_aux + " , " + city_name;
        }

        // The map box uses the same side margins and shaped background as the text box, with 10
        // pixels of bottom padding.
        LinearLayout mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);
        LinearLayout.LayoutParams mapContainerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mapContainerParam.setMargins(box_margin, 0, box_margin, 5);
        mapContainer.setLayoutParams(mapContainerParam);
        mapContainer.setPadding(0, 0, 0, 10);
        mapContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radius, box_bg_color, box_border_color, box_bg_alpha, box_border_alpha, border_size, null));


        //muestra el mapa
        mLat = detailMap.get("lat");
        mLng = detailMap.get("lng");
        // The address line is filled only when fullAddress is non-empty, using the standard text
        // color.
        if (fullAddress != null && fullAddress.length() > 0) {
            tvAddressText.setText(fullAddress);
            tvAddressText.setTextColor(standard_text_color);
        }

        // A location counts as missing when either coordinate is empty, or when both are exactly
        // one of the text pairs 0 and 0, 0.00 and 0.00, or 0.0 and 0.0. With a missing location
        // the map box and the route button are hidden.
        boolean noLocation = false;
        if (Utils.isEmpty(lat) || Utils.isEmpty(lng)) {
            noLocation = true;
        }else if ((lat.equals("0") && lng.equals("0"))
                || (lat.equals("0.00") && lng.equals("0.00"))
                || (lat.equals("0.0") && lng.equals("0.0"))) {

            noLocation = true;

        }

        if (!noLocation) {
            /*** Custom map ***/

            try {
    			// The map fragment's view is handed to MapScroller only when that container exists
    			// in the current layout.
    			NiceSupportMapFragment frag = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
    			mapView = frag.getView();
    			if(findViewById(R.id.location_main_scroll_container) != null)
    			{
    				MapScroller mMapScroller = (MapScroller) findViewById(R.id.location_main_scroll_container);
    				mMapScroller.setMapView(mapView);
    			}

    		    // When Play services are not usable, the map view is hidden and the library's
    		    // error dialog is shown with request code 10; the map is not set up.
    		    final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
    		    if (status != ConnectionResult.SUCCESS) {
    		    	try{
    			    	if(mapView != null)
    			    		mapView.setVisibility(View.GONE);
    			    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 10);
    			    	errorDialog.show();
    		    		}catch(Exception e){
    		    			e.printStackTrace();
    		    		}
    			}else{
    				// These final copies let the map callbacks use the coordinates, address and
    				// city of this pass.
    				final String mlat= lat;
    				final String mlng=lng;
    				final String maddress=address;
    				final String mcity=city;
    		String[] locations = {mlat,mlng};

    		try{
    			        // getMapAsync delivers the map later. The map view is hidden while the
    			        // camera, marker, circle and listeners are set, and made visible at the
    			        // end of the callback.
    			        frag.getMapAsync(new OnMapReadyCallback() {
    					@Override
    			        public void onMapReady(GoogleMap map) {
    							googleMap = map;
    							if(mapView != null && googleMap != null)
    							{
    								// A transparent image over the map takes taps and passes the
    								// coordinates to onMapClicked.
    								ImageView img = (ImageView) findViewById(R.id.transparent_image);
    				                img.setOnClickListener(new View.OnClickListener() {
    				                	
    			        	            @Override
    			        	            public void onClick(View v) {
    			        	            	onMapClicked(mlat,mlng);
    			        	            }
    			        	        });

    								adjustBanner(mainScrolId);
    				                mapView.setVisibility(View.GONE);
    					        	    googleMap.getUiSettings().setZoomControlsEnabled(false);
    									// The coordinate strings are parsed here, inside the
    									// callback.
    									double mlatD = Double.parseDouble(locations[0]);
    									double mlngD = Double.parseDouble(locations[1]);
    									LatLng place = new LatLng(mlatD, mlngD);
    									
    									googleMap.moveCamera(CameraUpdateFactory.newLatLng(place));
    									
    							        // The marker icon is the map_pin drawable scaled to 75
    							        // percent and tinted with the primary color.
    							        Bitmap mIcon = BitmapUtils.bitmapDrawableToBitmap((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity()));
    							        mIcon = BitmapUtils.colorBitmap(mIcon, getResources().getColor(R.color.zentetix_color_primary));
    							        googleMap.addMarker(new MarkerOptions()
    																		  .position(place)
    																			.icon(BitmapDescriptorFactory.fromBitmap(mIcon)));
    							        // Add circle
    			        	            CircleOptions opts = new CircleOptions()
    										        	        .center(place)
    										        	        .radius(25); // In meters
    			        	            googleMap.addCircle(opts.strokeColor(Color.LTGRAY));

    			        	            // The camera is first moved to the place and then animated
    			        	            // to zoom level 15.
    			        	            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
    									
    									// getInfoWindow returns null, so the map keeps its default
    									// window frame and asks getInfoContents for the inner
    									// view. That view is element 0 of the array that
    									// inflateMarkerView returns.
    									googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
    										@Override
    										public View getInfoContents(Marker arg0) {
    							                    final Object[] objects = inflateMarkerView(maddress, mcity, null, arg0);
    							                    return (View) objects[0];
    										}

    										@Override
    										public View getInfoWindow(final Marker marker) {
    											return null;
    										}
    										
    									});

    									googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
    										@Override
    										public void onInfoWindowClick(Marker arg0) {
    											try{
    												// The device position from getGPS becomes text
    												// through String.valueOf, so a 0,0 fix reads 0.0 and
    												// 0.0 and matches the last zero pair.
    												double[] currentGPS = getGPS();					
    												String mmlatitude = String.valueOf(currentGPS[0]);
    												String mmlongitude = String.valueOf(currentGPS[1]);
    												boolean noGps = false;
    												
    												if (Utils.isEmpty(mmlatitude) || Utils.isEmpty(mmlongitude)) {
    													noGps = true;
    												} else if((mmlatitude.equals("0") && mmlongitude.equals("0"))
    														|| (mmlatitude.equals("0.00") && mmlongitude.equals("0.00"))
    														|| (mmlatitude.equals("0.0") && mmlongitude.equals("0.0"))) {
    													noGps = true;
    												}
    												
    									    	 	// Example: with place -12.05, -77.04 and a device
    									    	 	// fix of -12.10, -77.00, the query becomes
    									    	 	// daddr=-12.05,-77.04&saddr=-12.1,-77.0. A 0,0 fix
    									    	 	// counts as no GPS, so only daddr is sent.
    									    	 	final String mapUrl = "http://maps.google.com/maps?daddr=" + mlat + "," + mlng;
    												final String routeUrl;
    												if (!noGps) {
    													routeUrl = mapUrl + "&saddr=" + mmlatitude + "," + mmlongitude;
    												}else {
    													routeUrl = mapUrl;
    												}
    												// The route opens in whatever app handles
    												// ACTION_VIEW for that URI, with isChild copied into
    												// the intent.
    												Intent i = new Intent(Intent.ACTION_VIEW,
    														Uri.parse(routeUrl));
    											    Utils.copyBundleValue("isChild", true, i);
    												startActivity(i);
    												
    											}catch(Exception e) {
    												e.printStackTrace();
    											}
    											
    										}
    									});
    									
    				                mapView.setVisibility(View.VISIBLE);
    				                
    							}
    			        }
    			});
    		}catch(NumberFormatException e){
    			e.printStackTrace();
    		}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
                
    		}
        } else {
            mapContainer.setVisibility(View.GONE);
        }

        // The directions button builds the same route URL as the info window click, from this
        // pass's lat and lng. It is shown only when the location is usable.
        final ClickableLayout directionsLink = new ClickableLayout(getActivity(), "directions");
        directionsLink.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
        directionsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    final double[] currentGPS = getGPS();
                    final String mapLat = String.valueOf(currentGPS[0]);
                    final String mapLng = String.valueOf(currentGPS[1]);
                    boolean noGPS = false;

                    // The same zero and empty checks as the info window decide whether the device
                    // position is added as the start point.
                    if (Utils.isEmpty(mapLat) || Utils.isEmpty(mapLng)) {
                        noGPS = true;
                    } else if ((mapLat.equals("0") && mapLng.equals("0"))
                            || (mapLat.equals("0.00") && mapLng.equals("0.00"))
                            || (mapLat.equals("0.0") && mapLng.equals("0.0"))) {
                        noGPS = true;
                    }


                    final String mapUrl = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                    final String routeUrl;
                    if (!noGPS) {
                        routeUrl = mapUrl + "&saddr=" + mapLat + "," + mapLng;
                    } else {
                        routeUrl = mapUrl;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(routeUrl));
                    Utils.copyBundleValue("isChild", true, i);
                    startActivity(i);


                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        LinearLayout routeButton = (LinearLayout) findViewById(R.id.route_button);
        // The container is cleared first because onCreateContentView may run again. The other
        // button containers below are cleared for the same reason.
        routeButton.removeAllViews();
        routeButton.addView(directionsLink);
        if (!noLocation) {
            routeButton.setVisibility(View.VISIBLE);
            directionsLink.setVisibility(View.VISIBLE);
        } else{
            routeButton.setVisibility(View.GONE);
            directionsLink.setVisibility(View.GONE);
        }


        /******** Pagina de formulario ********/
        LinearLayout formButton = (LinearLayout) detailView.findViewById(R.id.form_page_button);
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParam.setMargins(box_margin, 0, box_margin, 5);

        formButton.removeAllViews();
        // One button is added for each entry in mForms, labelled with its trimmed button_name or
        // the book_now string. A click passes that form's map to switchActivity.
        for (final ConcurrentHashMap<String, String> formMap : mForms) {
            String name_button = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) : formMap.get("button_name").trim();
            ClickableLayout formLink = new ClickableLayout(getActivity(), "form");
            formLink.setTexts(IPConstants.getKeySafely("icon_list_ul"), name_button);

            formButton.addView(formLink);
            formLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switchActivity(formMap);
                }
            });
        }


        /********* Contenedor de App, Url1 y Url2 */
        LinearLayout websiteButton = (LinearLayout) findViewById(R.id.website_button);
        websiteButton.removeAllViews();
        // The app link opens directly with ACTION_VIEW. The two website links open in the web view
        // controller class looked up by name, with the URL and isChild copied into the intent.
        if (Utils.isNotEmpty(app_link_android)) {
            ClickableLayout mSite = new ClickableLayout(getActivity(), "web");
            mSite.setTexts("f17b", getString(R.string.download_app));
            final String app_link_android_c = app_link_android;
            mSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(app_link_android_c));
                        startActivity(browse);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            websiteButton.addView(mSite);
        }

        if (Utils.isNotEmpty(link_url_1)) {
            ClickableLayout mSite = new ClickableLayout(getActivity(), "web");
            mSite.setTexts(IPConstants.getKeySafely("icon_globe"), link_name_1);
            final String link_url_1_c = link_url_1;

            mSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Factory resolves the controller class from its name. A failure is logged
                        // and the tap does nothing.
                        Intent i = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("url", link_url_1_c, i);

                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            websiteButton.addView(mSite);
        }


        if (Utils.isNotEmpty(link_url_2)) {
            ClickableLayout mSite = new ClickableLayout(getActivity(), "web");
            mSite.setTexts(IPConstants.getKeySafely("icon_globe"), link_name_2);
            final String link_url_2_c = link_url_2;
            mSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("url", link_url_2_c, i);

                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            websiteButton.addView(mSite);
        } else {
            // Reached only when link_url_2 is empty. The row is hidden only when the app link and
            // both website links are all empty.
            if (Utils.isEmpty(link_url_1) && Utils.isEmpty(link_url_2) && Utils.isEmpty(app_link_android)) {
                websiteButton.setVisibility(View.GONE);
            }
        }

        // Example: links A and B give A; only B gives B; only A, or neither, keeps the
        // app_std_app_default_url setting.
        mUrl = IPConstants.getKeySafely("app_std_app_default_url");
        if (link_url_1.length() > 0 && link_url_2.length() > 0) {
            mUrl = link_url_1;
        }

        if (link_url_1.length() == 0 && link_url_2.length() > 0) {
            mUrl = link_url_2;
        }

        try {
                        
            LinearLayout SocialButton = (LinearLayout) findViewById(R.id.share_button);
            // The share row is always shown, and its button is rebuilt on each pass.
            SocialButton.setVisibility(View.VISIBLE);
            this.shareBtn = new ClickableLayout(getActivity(), "share");
            this.shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            final String link_url_1_copy = link_url_1;
            final String link_url_2_copy = link_url_2;
            final String app_link_android_copy = app_link_android;
            final String link_name_1_copy = link_name_1;
            final String link_name_2_copy = link_name_2;
            
            this.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share URL is the first non-null of url, link_url_1, link_url_2, website
                    // and the app link. The title tries name, then title, then the link names;
                    // because link_name_1 is never null, Title is always set.
                    String url_copy = url;
                    if (url_copy == null)
                        url_copy = link_url_1_copy;
                    if (url_copy == null)
                        url_copy = link_url_2_copy;
                    if (url_copy == null)
                        url_copy = website;
                    if (url_copy == null)
                        url_copy = app_link_android_copy;

                    String mname = name;
                    if (mname == null)
                        mname = title;
                    if (mname == null)
                        mname = link_name_1_copy;
                    if (mname == null)
                        mname = link_name_2_copy;

                    HashMap<String, Object> contentMap = new HashMap<String, Object>();
                    // Only non-null values go into the map, except contentId, which is put even
                    // when uniqueid is null. sectionId is always services.
                    if (uniqueid != null)
                        contentMap.put("Id", uniqueid);
                    if (url_copy != null)
                        contentMap.put("Url", url_copy);
                    if (mname != null)
                        contentMap.put("Title", mname);
                    if (address != null)
                        contentMap.put("Description", address);
                    if (image != null)
                        contentMap.put("Image", image);
            		if(adMap != null)
            			contentMap.put("adMap", adMap);
            		contentMap.put("sectionId", "services");
            		contentMap.put("contentId", uniqueid);

                    // A new SharePanel is created on every tap and filled before it opens.
                    sharePanel = new SharePanel(ServiceDetailActivity.this);
                    sharePanel.updateContents(contentMap);
                    sharePanel.open();
                }
            });
            SocialButton.removeAllViews();
            SocialButton.addView(this.shareBtn);

        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout cameraButton = (LinearLayout) detailView.findViewById(R.id.take_photo_button);
        ClickableLayout cameraLink = new ClickableLayout(getActivity(), "photos");
        cameraLink.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
        cameraLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Uploading needs a non-empty session token. Without one the login controller is
            	// opened instead, and nothing is uploaded.
            	String token = SessionProvider.getSessionToken(ServiceDetailActivity.this);
            	if(token != null && token.length() > 0)
            	{
                // The photo is attached to service_uniqueid under the services section.
                takePhoto(service_uniqueid, "services", imagePicker, new OnUploadListener() {
                    @Override
                    public void onUploadStarted() {
                    }

                    @Override
                    public void onUploadProgressed(int progress) {
                    }

                    @Override
                    public void onUploadSuccessful() {
                        hideProgressDialog();
                        // reload the detail so the new upload is shown
                        serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
                        String url = serviceDetailTask.setupRequest();
                        serviceDetailTask.run(url);
                    }

                    @Override
                    public void onUploadError() {
                        // onUploadError and onUploadFailed behave the same way: they close the
                        // progress dialog and show the upload error message.
                        hideProgressDialog();
                        showErrorDialog(getString(R.string.upload_foto_error_message));
                    }

					@Override
					public void onUploadFailed() {
						 hideProgressDialog();
	                     showErrorDialog(getString(R.string.upload_foto_error_message));
						
					}
                });
            	}
            	else
                {
                	Class<?> targetController = Factory.of(Controller.class).getControllerClass("LoginViewController");
    				Intent intent = new Intent(ServiceDetailActivity.this, targetController);
    				intent.putExtra("isChild", true);
    				startActivity(intent);
                }
            }
        });

        cameraButton.removeAllViews();
        cameraButton.addView(cameraLink);
        // The photo button appears whenever the record has a ugc_images key, even if its value is
        // empty.
        if (detailMap.containsKey("ugc_images"))
            cameraButton.setVisibility(View.VISIBLE);
        else
            cameraButton.setVisibility(View.GONE);
        
        try {
            ((LinearLayout)findViewById(R.id.id_progressBar)).setVisibility(View.GONE);
            loadImageGallery(ServiceDetailActivity.this, image, "");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // widthDevice is refreshed before the gallery is loaded again.
        widthDevice = getDeviceWidth();
        loadImageGallery(ServiceDetailActivity.this, image, "");
        hideProgressDialog();
        // The content becomes visible only here, after the fields above are filled.
        mScrollView.setVisibility(View.VISIBLE);

        // Bottom gallery
        boolean embedVideo = false;
        // embedVideo becomes true whenever event_embeded_video_gallery equals yes in any case,
        // whether or not the detail has an image.
        if(IPConstants.app_settings.containsKey("event_embeded_video_gallery")) {
            String event_embeded_video_gallery = IPConstants.getKeySafely("event_embeded_video_gallery");

            if(Utils.isNotEmpty(event_embeded_video_gallery)) {
                if(event_embeded_video_gallery.equalsIgnoreCase("yes") && Utils.isEmpty(image)) {
                    embedVideo = true;
                } else if(event_embeded_video_gallery.equalsIgnoreCase("yes") && Utils.isNotEmpty(image))
                {
                    embedVideo = true;
                }
            }
        }

        // The video gallery is hidden by default and shown only when mVideoGallerys has items. Its
        // pager adapter is created once; later passes only notify it of changed data.
        detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
        if(embedVideo)
        {
            if(mVideoGallerys != null) {
                if (mVideoGallerys.size() > 0) {
                    detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if (mPager.getAdapter() == null) {
                        EmbededVideoGalleryPagerAdapter adapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
                        mPager.setAdapter(adapter);
                    } else {
                        mPager.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                }
            } else {
                detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
            }

        }

        /*userPhotoGallery*/
        try {
            userPhotoGallery = (MIAPhotoGallery)findViewById(R.id.userPhotoGallery);

            // The user photo gallery is hidden when photo is null or empty.
            if(photo == null || photo.length == 0) {
                userPhotoGallery.setVisibility(View.GONE);
            } else {
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(ServiceDetailActivity.this, photo, true);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Comments
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        // The comments preview is tied to this service id, section services and instance 0.
        // Tapping the view opens the full comments screen; tapping the comment action opens it
        // with SHOW_KEYBOARD set.
        comments_view.setActivity(this);
        comments_view.setContent_id(service_uniqueid);
        comments_view.setSection_id("services");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "services");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
                startActivity(intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "services");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
                
                intent.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                startActivity(intent);
            }
        });
        // comments is filled by getComments in ServiceDetailAsyncTask before this method is
        // posted.
        comments_view.setComments(comments);



        /*** LAYOUT DE LINK DE AGREGADO A FAVORITO ****/

        try {
            final LinearLayout addFavoritesButton = (LinearLayout) findViewById(R.id.add_favorites_button);
            addFavoritesButton.removeAllViews();
            // The add button is hidden when this service is already a favorite or the screen was
            // opened from favorites. Otherwise a button is added that saves the intent's bundle
            // values, including the fields copied in at the top, as a services favorite.
            if (mDatabaseHelper.isFavoriteExist(service_uniqueid, "services") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
                addFavoritesButton.setVisibility(View.GONE);

            } else {
                if(this.getIntent().hasExtra("from_favorite")) {
                    //si viene de mis favoritos, no exponer el boton de agregar a favoritos
                    if (this.getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
                        addFavoritesButton.setVisibility(View.GONE);
                    }
                }

                else {

                    this.addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                    this.addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                    this.addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // A true result shows the added toast, and a false result shows
                                // the existedInFavToast message.
                                if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(ServiceDetailActivity.this.getIntent())), "services")) {
                                    addedToFavToast();
                                } else {
                                    existedInFavToast();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    addFavoritesButton.addView(this.addFavouriteBtn);
                    addFavoritesButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Loads the service detail from the server or, when offline, from the local database
     */
    private class ServiceDetailAsyncTask extends AsyncTask {
        /**
         * Id used both for the request URL and for the offline database lookup.
         */
        private String serviceUniqueId = "";

        ServiceDetailAsyncTask(String uniqueId, boolean isDialog) {
            super(ServiceDetailActivity.this.getActivity(), false);
            this.serviceUniqueId = uniqueId;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // the session token is masked in the log
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + String.valueOf(urls[0]).replaceAll("&token=[^&]*", "&token=***"));
            // Online, the REST reply is parsed. detailMap and productMap are replaced with new
            // maps on each run and filled from the first data row and the first product row, if
            // any.
            if (haveNet) {
            	MultiProductObject mObject = parseJSONWithMultiProducts(queryRESTurl(ServiceDetailActivity.this.getActivity(), urls[0], offlineBody, loadingDialog));

                Logger.onChannel(Channel.DEBUG, "# PRODUCT ARRAY DATA: " + productsArray.toString());
                detailMap = new ConcurrentHashMap<String, String>();
                productMap = new ConcurrentHashMap<String, String>();
                if ((mObject != null) && (mObject.getDataArray().size()) > 0) {
                    try {
                    	detailMap.putAll(mObject.getDataArray().get(0));
	                    if(mObject.getProductsArray() != null && mObject.getProductsArray().size() > 0) {
	                    	productMap.putAll(mObject.getProductsArray().get(0));
	                    }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    // Comments are parsed from the comments field before onCreateContentView is
                    // posted, so the screen sees them.
                    String comments_str = detailMap.get("comments");
                    getComments(comments_str);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });

                    // The data rows and gallery images are stored in app_services for offline use.
                    // This runs on the background thread right after the UI update is posted, not
                    // after that update finishes.
                    mDatabaseHelper.createOrUpdate(mObject.getDataArray(), mGalleryImages, "app_services", "yes");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            // A failed request has already shown its error view.
                            if (offlineBody.getVisibility() != View.VISIBLE)
                                handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
                        }
                    });
                }
            } else {
                // Offline, the first cached row for the id in the services table becomes
                // detailMap. When no row exists, onCreateContentView is not posted.
                Cursor c = null;
                if (Utils.isNotEmpty(serviceUniqueId)) {
                    c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_SERVICES, serviceUniqueId);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataArray = converter(c);
                        detailMap = new ConcurrentHashMap<String, String>();
                        productMap = new ConcurrentHashMap<String, String>();
                        if ((mDataArray != null) && mDataArray.size() > 0) {
                            detailMap = mDataArray.get(0);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCreateContentView();
                                }
                            });
                        }
                    }
                }
                // The cursor goes to Utils.manageCursor whether or not a row was found, including
                // when it is still null.
                Utils.manageCursor(c);
            }
            // Results are delivered through detailMap and runOnUiThread, not through the return
            // value.
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataArray) {
        }



        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Builds the service detail request URL, adding the session token when there is one
         */
        @Override
        public String setupRequest() {
        	// The token is the KEY_TOKEN entry of the session manager for this context.
        	String token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
           
        	// Example: base + "&uniqid=<id>&currency=<currency>&app_version=2&platform=android".
        	// "&token=…" is added only when a non-empty session token exists.
        	String request = getBaseUrl("getservices") + "&uniqid=" + serviceUniqueId + "&currency=" + getDefCurrency()+ "&app_version=2&platform=android";
        	if(token != null && token.length() > 0)
        	{
        		request = request + "&token=" + token;
        	}
        	return request;
        }
    }

    /**
     * Opens the form for a form button. It opens directly when login is not required or a login
     * token exists. Otherwise, with more than one session entry the form still opens; with one
     * entry or none, the login controller is opened with the request details.
     */
    private void switchActivity(final ConcurrentHashMap<String, String> map) {
        try {
            // Creates the settings singleton if it does not exist yet, before any launch code
            // runs.
            if (SettingsManager.getInstance() == null)
                SettingsManager.createInstance(mContext);

            if(formRequiresLogin==true && SessionProvider.haveLoginToken(this) == false)
            {
            	loginMap = SessionProvider.sessionManager(this);
            	if(loginMap.size() > 1)
            	{
            		startFormActivity(map);
            	}else {
            	try {
            		String request_type = map.get("request_type");
                    String request_section = map.get("request_section");
                    Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                    // Id and isInternalLink are forwarded only when the current intent has both.
                    if(this.getIntent().hasExtra("Id") && this.getIntent().hasExtra("isInternalLink"))
                    {
	                    intent.putExtra("Id", this.getIntent().getStringExtra("Id"));
	                    intent.putExtra("isInternalLink", this.getIntent().getBooleanExtra("isInternalLink",false));
                    }
                    intent.putExtra("fromParent", "NO");
	                intent.putExtra("root_activity", "ServiceDetailActivity");

                    // Missing request values default to booking_basic and services, and the
                    // service id is passed as request_item_id. startFormActivity uses the same
                    // defaults.
                    intent.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                    intent.putExtra("request_section", Utils.isEmpty(request_section) ? "services" : request_section.trim());
                    intent.putExtra("request_item_id", this.service_uniqueid);
                    
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            	}
            	
            }else{
            	startFormActivity(map);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a two-element array holding the view and the marker. When fullAddress is non-empty,
     * element 0 becomes a newly inflated info_current_location view with locationName uppercased
     * as its title and fullAddress below, each styled by the table title and subtitle settings. On
     * any exception the array keeps the view passed in.
     */
    private Object[] inflateMarkerView(View view, Marker marker) {
    	Object[] ret = new Object[2];
    	ret[0] = view;
    	ret[1] = marker;
    	
        try {
        	if (Utils.isNotEmpty(fullAddress))
        	{
        		view = mLayoutInflater.inflate(R.layout.info_current_location,	null, false);
                final TextView iconView = (TextView) view.findViewById(R.id.ivAddress);
                iconView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.currentPlaceTitle);
                if (Utils.isNotEmpty(locationName)) {
                    tv.setText(locationName.toUpperCase());
                    if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
                        tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));

                    if (IPConstants.app_settings.containsKey("app_std_title_table_color"))
                        tv.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String fontfamily = IPConstants.getKeySafely("app_std_title_table_font_android");
                        tv.setTypeface(FontManager.getInstance(mContext).getFont(fontfamily));
                    }
                } else {
                    // Without a location name the title row is hidden.
                    tv.setVisibility(View.GONE);
                }

                TextView snippet = (TextView) view.findViewById(R.id.currentLocaionAddress);
                if (Utils.isNotEmpty(fullAddress)) {
                    snippet.setText(fullAddress);
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
                        snippet.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color"))
                        snippet.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String fontfamily = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        snippet.setTypeface(FontManager.getInstance(mContext).getFont(fontfamily));
                    }
                } else {
                    snippet.setVisibility(View.GONE);
                }

                final TextView disclosureIcon = (TextView) view.findViewById(R.id.disclosure_icon);
                disclosureIcon.setVisibility(View.VISIBLE);


                // The two icons are drawn as glyphs in webFont, grey at size 20. Without webFont
                // they are left as inflated.
                if (webFont != null) {
                    iconView.setTypeface(webFont);
                    disclosureIcon.setTypeface(webFont);
                    iconView.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    disclosureIcon.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    iconView.setTextSize(20);
                    disclosureIcon.setTextSize(20);
                    iconView.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
                    disclosureIcon.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
                }
                ret[0] = view;
                ret[1] = marker;            
        	}
   
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Opens FormViewActivity only when service_uniqueid is non-empty, mForms has entries and the
     * given form map has at least two keys. For example, a map holding only button_name opens
     * nothing.
     */
    private void startFormActivity(final ConcurrentHashMap<String, String> map) {
        try {
            if (Utils.isNotEmpty(service_uniqueid)) {
                try {
                    // The form screen is marked as a child, and a missing activity is logged and
                    // ignored.
                    Intent winform = new Intent(getActivity(), FormViewActivity.class);
                    Utils.copyBundleValue("isChild", true, winform);

                    if ((mForms != null) && mForms.size() > 0) {
                        if (map.size() >= 2) {
                            String request_type = map.get("request_type");
                            String request_section = map.get("request_section");
                            winform.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                            winform.putExtra("request_section", Utils.isEmpty(request_section) ? "services" : request_section.trim());
                            winform.putExtra("request_item_id", this.service_uniqueid);

                            startActivity(winform);
                        }
                    }
                } catch (ActivityNotFoundException a) {
                    a.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the detail loader and the image download task, when they were created, before
        // the superclass teardown.
        if (serviceDetailTask != null)
            serviceDetailTask.cancel(true);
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
}
