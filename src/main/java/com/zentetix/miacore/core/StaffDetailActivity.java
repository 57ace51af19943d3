/*
 * Shows the detail screen for one staff record. It resolves a unique id from the launching intent,
 * then fetches the record from the server, or from the local database when offline, and builds the
 * whole view from the shared detailMap. onCreate seeds detailMap from the intent and starts
 * StaffDetailRestAsyncTask. When that task has data, it posts onCreateContentView to the UI
 * thread, which fills the text, images, map, share, contact, video, comment, favorite and rating
 * sections. Rating widget settings come from intent JSON and are cached in an ObjectStore, so a
 * later screen without them reuses the last ones. Every onResume runs RatingTask, which repeats
 * the same detail request and redraws only the rating block through updateRatingView.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
 * Class for structuring the simplest form of detailed view
 */
public final class StaffDetailActivity extends PayPalPaymentActivity {

    /**
     * Id of the staff record to show. It is null when none of the three sources read in onCreate
     * holds one; in that case no detail request is made and mStaffDetailTask stays null.
     */
    private String staff_uniqueid = null;
    private Marker mMarker;
    /**
     * Raw rating JSON string, first taken from the "rating" entry of detailMap and later replaced
     * by RatingTask. updateRatingView parses it on every call, so it must hold a JSON object for
     * the rating block to appear.
     */
    private String rating = "";

    /**
     * Kept after the first run so RatingTask can rebuild the same request URL through
     * setupRequest, and so onDestroy can cancel it.
     */
    private StaffDetailRestAsyncTask mStaffDetailTask;
    private DownloadImagesTask downloadImageTask;

    //for video embedded
    private HackyViewPager mPager;

    /**
     * Comments widget, configured near the end of onCreateContentView with section "staff" and the
     * record's unique id.
     */
    private UserCommentsView comments_view;
    private TextView tvAddressText;

    /**
     * Rating configuration resolved in onCreateContentView. legacy_args holds detail_context,
     * which in turn holds the widget styles, the build params and the two container ids. After
     * resolution every map is non-null and both ids are non-null strings.
     */
    LinkedTreeMap<String, Object> legacy_args = null;
    LinkedTreeMap<String, Object> controller_args = null;
    LinkedTreeMap<String, Object> detail_context = null;
    LinkedTreeMap<String, Object> rating_widget_styles = null;
    LinkedTreeMap<String, Object> rating_control_build_params = null;
    /**
     * Navigation instance id opened when the user taps the rating symbols to leave a rating. It
     * stays empty when neither the build params nor detail_context name one.
     */
    String rating_container_id = "";
    /**
     * Navigation instance id opened when the user taps the review count area to list ratings.
     */
    String rating_listings_container_id = "";

    // For map
    View mapView = null;


    /**
     * Reads the intent values, resolves the record id, seeds detailMap and starts the detail
     * request. The content itself is filled later by onCreateContentView, which the detail task
     * posts once it has data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both maps start empty so the lookups below still work when reading the bundle or parsing
        // the JSON fails.
        HashMap<String, Object> args = new HashMap<>();
        HashMap<String, Object> context_args = new HashMap<>();
        try {
            args = Utils.getBundleValues(getIntent());
            // context_args arrives as a JSON string inside the bundle. If the key is missing,
            // toString on null throws and the catch logs it. context_args then stays an empty map,
            // while args keeps the bundle values already read.
            String json_args = args.get("context_args").toString();
            context_args = (HashMap<String, Object>) JSONParser.getInstance().parse(json_args, HashMap.class);
            HashMapUtils.printObjectMap(context_args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The layout must be set before setScrollView and before any use of mScrollView or
        // detailView further down.
        detailView = setContentView(R.layout.staff_details_view_layout2, R.id.staff_main_scroll_container);
        setScrollView();

        try {
            // The id comes from the first source that holds it: bundle values, then the plain
            // string extra, then the parsed context_args. Any exception while reading leaves it
            // null.
            if (args.containsKey("uniqueid")) {
                staff_uniqueid = args.get("uniqueid").toString();
            } else if (getIntent().hasExtra("uniqueid")) {
                staff_uniqueid = getIntent().getStringExtra("uniqueid");
            } else if (context_args != null && context_args.containsKey("uniqueid")) {
                staff_uniqueid = context_args.get("uniqueid").toString();
            } else {
                staff_uniqueid = null;
            }
        } catch (Exception e) {
            staff_uniqueid = null;
        }

        // detailMap is reset so updateDetailMap creates a fresh map. args are merged first and
        // context_args second, so a key present in both ends up with the context_args value.
        detailMap = null;
        updateDetailMap(args);
        updateDetailMap(context_args);

        // Without an id nothing is fetched. The scroll view is hidden only when a request actually
        // starts, and onCreateContentView makes it visible again.
        if (Utils.isNotEmpty(staff_uniqueid)) {
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);

            mStaffDetailTask = new StaffDetailRestAsyncTask(staff_uniqueid, true);
            String request = mStaffDetailTask.setupRequest();
            // the session token is masked so it does not end up in the log
            Logger.onChannel(Channel.DEBUG, "# STAFF DETAIL URL : " + request.replaceAll("&token=[^&]*", "&token=***"));

            // The full request URL, token included, is saved under "detail_view_url" in the app
            // preferences. Only the logged copy is masked.
            mAppPreference.putString("detail_view_url", request);
            // The request string is the task's single parameter, which doInBackground reads as
            // params[0].
            mStaffDetailTask.run(request);
        }

        if (findViewById(R.id.staff_main_scroll_container) != null) {
            // The scroll container's background comes from the
            // "app_std_detail_scrollview_bg_color" setting. The null check above lets layouts
            // without this container pass.
            findViewById(R.id.staff_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }


    }


    /**
     * Builds every section from detailMap and touches views, so it must run on the UI thread; the
     * shown callers post it through runOnUiThread after the map is filled. Containers that may
     * already hold children, such as the share and favorites buttons, are cleared before new
     * buttons are added.
     */
    @Override
    public void onCreateContentView() {
        super.onCreateContentView();

        // Many of these locals are final because the click listeners and the map callback below
        // capture them. A missing key yields null, so later code checks each value before using
        // it.
        final String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String category = detailMap.get("category");
        String category_id = detailMap.get("category_id");
        String category_info = detailMap.get("category_info");
        final String city = detailMap.get("city");
        String color = detailMap.get("color");
        String cover_gallery = detailMap.get("cover_gallery");
        String default_location = detailMap.get("default_location");
        String gallerypreview = detailMap.get("gallerypreview");
        String icon = detailMap.get("icon");
        final String emailAddress = detailMap.get("email");
        String email1 = detailMap.get("email1");
        String email2 = detailMap.get("email2");
        final String image = detailMap.get("image");
        String image_height = detailMap.get("image_height");
        String image_width = detailMap.get("image_width");
        String last_update = detailMap.get("last_update");
        final String lat = detailMap.get("lat");
        final String lng = detailMap.get("lng");
        final String social_feed;
        final String name = detailMap.get("name");
        final String title = detailMap.get("title");
        final String phone = detailMap.get("phone");
        String phone1 = detailMap.get("phone1");
        String phone2 = detailMap.get("phone2");
        String phone3 = detailMap.get("phone3");
        rating = detailMap.get("rating");
        social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        final String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");

        final String link_name_1 = detailMap.get("link_name_1");
        final String link_name_2 = detailMap.get("link_name_2");
        // Each link goes through Utils.urlBuilder. The share fallback chain below still tests each
        // result against null.
        final String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        final String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        final String app_link_android = detailMap.get("app_link_android");
        final String url = Utils.urlBuilder(detailMap.get("url"));
        final String website = Utils.urlBuilder(detailMap.get("website"));

        //TODO: WE REALLY NEED TO KNOW WHERE THESE VALUES ARE NEEDED SINCE THERE ARE A LOT OF THEM !!!!
        Utils.copyBundleValue("lat", lat, this.getIntent());
        Utils.copyBundleValue("lng", lng, this.getIntent());
        Utils.copyBundleValue("name", name, this.getIntent());
        Utils.copyBundleValue("title", title, this.getIntent());
        Utils.copyBundleValue("image", image, this.getIntent());
        Utils.copyBundleValue("address", address, this.getIntent());


        // Every detailMap entry is also copied into the launching intent. The add-to-favorites
        // button later serialises the intent's bundle values, so this copy decides what a saved
        // favorite contains.
        for (Map.Entry<String, String> iter : detailMap.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + iter.getKey() + ", " + iter.getValue());
            Utils.copyBundleValue(iter.getKey(), iter.getValue(), this.getIntent());
        }

        //TEST BUNDLE VALUES
        Map<String, Object> bundle_values = Utils.getBundleValues(this);
        for (Map.Entry<String, Object> iter : bundle_values.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + iter.getKey() + ", " + iter.getValue());
        }

        /**
         * FOR RATING-COMMENTS
         * */
        try {
            if (legacy_args == null) {
                // legacy_args is read from the "legacy_args" extra as JSON. If the extras or the
                // key are missing, the parse throws and an empty map is used instead.
                legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<>();
        }

        try {
            // This fallback runs only when legacy_args is still null after the first attempt. It
            // then reads legacy_args nested under "legacy_args" inside the "controller_args" JSON
            // extra.
            if (legacy_args == null) {
                controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<>();
            legacy_args = new LinkedTreeMap<>();
        }

        try {
            // detail_context and its "rating_widget_styles" entry fall back to empty maps when a
            // cast fails. A missing key yields null here, which the guards further down replace.
            detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
            rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
        } catch (Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<>();
            rating_widget_styles = new LinkedTreeMap<>();
        }

        try {
            // Container ids prefer rating_control_build_params over detail_context. For example,
            // if the build params hold "rating_container_id" = "r1" and detail_context holds "r2",
            // then "r1" is used. A non-string value fails the cast and resets both ids to "".
            if (detail_context.containsKey("rating_control_build_params")) {
                rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
            }
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id")) {
                rating_container_id = (String) rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
                rating_container_id = (String) detail_context.get("rating_container_id");
            }
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<>();
        }



        // These guards establish the rule later code relies on: no rating map or id is null, even
        // when a parse above returned null without throwing.
        if (controller_args == null) {
            controller_args = new LinkedTreeMap<>();
        }
        if (legacy_args == null) {
            legacy_args = new LinkedTreeMap<>();
        }
        if (detail_context == null) {
            detail_context = new LinkedTreeMap<>();
        }
        if (rating_widget_styles == null) {
            rating_widget_styles = new LinkedTreeMap<>();
        }
        if (rating_container_id == null) {
            rating_container_id = "";
        }
        if (rating_listings_container_id == null) {
            rating_listings_container_id = "";
        }
        if (rating_control_build_params == null) {
            rating_control_build_params = new LinkedTreeMap<>();
        }

        // Non-empty styles and build params are saved to the ObjectStore. Empty ones are replaced
        // by the last saved copy, so a detail screen opened without rating configuration reuses
        // one stored by an earlier screen.
        ObjectStore store = new ObjectStore(this);
        if (rating_widget_styles != null && rating_widget_styles.size() > 0) {
            store.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
        } else if (store.getMap("rating_widget_styles", String.class, Object.class) != null) {
            rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) store.getMap("rating_widget_styles", String.class, Object.class));
        }
        if (rating_control_build_params != null && rating_control_build_params.size() > 0) {
            store.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
        } else if (store.getMap("rating_control_build_params", String.class, Object.class) != null) {
            rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) store.getMap("rating_control_build_params", String.class, Object.class));
        }
        /**  END FOR RATING-COMMENTS */


        String navbarTitle = detailMap.get("name");
        int navbar_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The record name is shown as navigation bar text only when "app_navbar_uses_logo" is
        // absent or equals "NO", ignoring case.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            ableNavText(navbarTitle, navbar_color);
        }

        scrollViewBottomPadResId = R.id.buy_now_view_pad;

        //setting activity background image
        if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
        }

        // "app_std_border_radius" must be an integer string. When "app_std_box_full_width" is
        // "yes", the side margin, border width and radius all drop to 0; otherwise they are 10, 2
        // and the configured radius.
        int border_radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        int left_margin_side = 10;
        int left_margin_border_width = 2;
        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            left_margin_side = 0;
            left_margin_border_width = 0;
            border_radius = 0;
        }

        int title_text_color = 0, sub_title_text_color = 0;
        // The value "clear" maps a color to 0, which as an ARGB int is fully transparent. Any
        // other value goes through ColorParser.
        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
            title_text_color = 0;
        } else {
            title_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
        }

        if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) {
            sub_title_text_color = 0;
        } else {
            sub_title_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));
        }

        if (!IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
            ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
        }

        int border_color = 0;
        int border_color_opacity = 0;
        // A configured border color gets opacity 255. With "clear", both the color and the opacity
        // stay 0.
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            border_color = 0;
            border_color_opacity = 0;
        } else {
            border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            border_color_opacity = 255;
        }
        int background_color = 0;
        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            background_color = 0;
        } else {
            background_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
        }
        // The box alpha setting is a fraction scaled to 0–255. For example, "0.8" gives
        // round(204.0) = 204, and "1" gives 255.
        int custom_background_opacity = Math.round((Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))) * 255);


        //if internet connection is lost

        if (!haveNet) {
            // Offline only: the sync bar reports whether the stored record has an insert date.
            // With no "insertdate" it shows the incomplete message and a warning icon; otherwise
            // it shows the completed message with that date as its time text.
            LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync); //get detail view sync
            syncLayout.setVisibility(View.VISIBLE);

            LinearLayout syncLayoutBG = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, this.getActivity());// set background for sync bar
            TextView tvSync = (TextView) syncLayoutBG.findViewById(R.id.tvSync);//sync title
            TextView tvSyncTime = (TextView) syncLayoutBG.findViewById(R.id.tvSyncTime);//sync time

            tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
            tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());

            String lastUpdate = detailMap.get("insertdate");
            if (Utils.isEmpty(lastUpdate)) {
                tvSync.setText(getString(R.string.last_synced_uncompleted));
                tvSyncTime.setVisibility(View.GONE);

                AwesomeTextView tvAlertIcon = (AwesomeTextView) syncLayoutBG.findViewById(R.id.tvAlertIcon);//add alert icon "!"
                tvAlertIcon.setVisibility(View.VISIBLE);
                tvAlertIcon.setIconByKey("icon_warning_sign");
            } else {
                tvSync.setText(getString(R.string.last_synced_completed));
                tvSyncTime.setText(lastUpdate);
            }
        }

        final LinearLayout detailContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);
        LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The side margins follow left_margin_side, so full-width mode removes them. The bottom
        // margin is 5 px.
        lpText.setMargins(left_margin_side, 0, left_margin_side, 5);

        //text
        MIAWebView tvText = (MIAWebView) detailView.findViewById(R.id.text);
        // Null text becomes "" so the HTML concatenation below never inserts the word null.
        text = detailMap.get("text");
        if (detailMap.get("text") == null) {
            text = "";
        }
        String customStyle;
        // With a custom text font, a CSS @font-face rule points at the .ttf file in the app's
        // fonts directory and sets the body font size in px. For example, size "14" renders as
        // "font-size:14.0px". The FontAwesome rule is always added so icon glyphs inside the HTML
        // can render.
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            String detail_text_font_url = "file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf";
            float detaiTextSize = Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"));
            customStyle = "<style type='text/css'>@font-face {font-family: MyFont;" + "src: url('" + detail_text_font_url + "')}" + "body {font-family: MyFont;" + "font-size:" + detaiTextSize + "px;}</style>";
        } else {
            customStyle = "";
        }
        String customStyleFont = "<style type=\"text/css\">@font-face {font-family: FontAwesome;" + "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

        // A null base URL with "text/html" and UTF-8 loads the styled HTML directly. The web view
        // is hidden right after when the text is empty.
        tvText.loadDataWithBaseURL(null, (customStyle + customStyleFont + text), "text/html", "UTF-8", null);


        if (Utils.isEmpty(text)) {
            tvText.setVisibility(View.GONE);
        }
        // The box drawable combines the radius, fill color, border color, both opacities and
        // border width computed above.
        detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(border_radius, background_color, border_color, custom_background_opacity, border_color_opacity, left_margin_border_width, null));
        CustomGradientDrawable.getShapedDrawable(border_radius, background_color, border_color, custom_background_opacity, border_color_opacity, left_margin_border_width, null);

        final TextView tvName = (TextView) detailView.findViewById(R.id.name);
        tvName.setTextColor(title_text_color);
        final TextView tvSubTitle = (TextView) detailView.findViewById(R.id.subtitle);
        tvSubTitle.setTextColor(sub_title_text_color);
        tvName.setText(detailMap.get("name"));
        // The subtitle shows the "role" value with capitalised first letters. The uppercase
        // setting replaces the name text afterwards, so it must come after the first setText.
        tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("role")));
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
            tvName.setText(detailMap.get("name").toUpperCase());
        }

        // Font and size overrides apply only when the settings exist. Sizes are parsed as floats
        // and passed to setTextSize(float), which uses sp units.
        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            tvName.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
        }
        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            tvName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            tvSubTitle.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android")));
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
        }

        try {
            // Hides the inline progress bar and loads the main image into the gallery. Any failure
            // is logged and the rest of the screen still builds.
            LinearLayout loadinglyt = (LinearLayout) this.findViewById(R.id.id_progressBar);
            loadinglyt.setVisibility(View.GONE);
            loadImageGallery(this, image, "");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final MIAPhotoGallery mImageGallery_Staff = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
            // The staff photo gallery appears only when photo holds at least one item; null or
            // empty hides it.
            if (photo != null) {
                if (photo.length == 0) {
                    mImageGallery_Staff.setVisibility(View.GONE);
                } else {
                    mImageGallery_Staff.setVisibility(View.VISIBLE);
                    mImageGallery_Staff.loadPhotos(this, photo, true);
                }
            } else {
                mImageGallery_Staff.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scroll view hidden in onCreate is revealed here, before the map and the remaining
        // sections are filled.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);

        LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
        // The map is skipped when either coordinate is empty or both equal "0", "0.0" or "0.00".
        // For example, "45.07" and "7.68" show the map, while "0.0" and "0.0" hide it.
        if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"))) {
            mapContainer.setVisibility(View.GONE);
        } else {
            try {
                // When the scroll container exists, the fragment's view is handed to it as its map
                // view.
                NiceSupportMapFragment mapFragment = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
                mapView = mapFragment.getView();

                if (findViewById(R.id.location_main_scroll_container) != null) {
                    ((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
                }

                // Without Play services, the map view is hidden and the library's error dialog is
                // shown with request code 10.
                int googlePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

                if (googlePlayServices != ConnectionResult.SUCCESS) {
                    try {
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServices, this.getActivity(), 10);
                        errorDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        // The callback runs later on the main thread. The map view is hidden while
                        // the marker, circle and camera are set up, and made visible again at the
                        // end of the callback.
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap readyMap) {
                                googleMap = readyMap;

                                if (mapView != null && googleMap != null) {
                                    // Taps on the transparent image over the map call onMapClicked
                                    // with the record's coordinates.
                                    ImageView mMapImage = (ImageView) findViewById(R.id.transparent_image);
                                    mMapImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onMapClicked(lat, lng);

                                        }
                                    });

                                    adjustBanner(mainScrolId);
                                    mapView.setVisibility(View.GONE);

                                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                                    String[] location = new String[]{lat, lng};

                                    double latitude = Double.parseDouble(location[0]); // latitude
                                    double longitude = Double.parseDouble(location[1]); // longitude

                                    // create marker
                                    LatLng mMapLatLng = new LatLng(latitude, longitude);

                                    // The camera jumps to the point at once and is then animated
                                    // to zoom level 15.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(mMapLatLng));

                                    // The map pin drawable is scaled by 0.75 and tinted with the
                                    // primary color before it becomes the marker icon.
                                    Bitmap bitmap = BitmapUtils.bitmapDrawableToBitmap((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity()));
                                    bitmap = BitmapUtils.colorBitmap(bitmap, getResources().getColor(R.color.zentetix_color_primary));

                                    MarkerOptions markerOption = new MarkerOptions().position(mMapLatLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                    googleMap.addMarker(markerOption);

                                    // A circle of radius 25 m with a light gray stroke is drawn
                                    // around the point.
                                    CircleOptions circleOptions = new CircleOptions()
                                            .center(mMapLatLng)   //set center
                                            .radius(25);   //set radius in meters
                                    googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                    // Returning null from getInfoWindow keeps the default window
                                    // frame and uses getInfoContents for its body, which is built
                                    // from the address and city.
                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                        @Override
                                        public View getInfoWindow(Marker marker) {
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            return (View) inflateMarkerView(address, city, null, marker)[0];
                                        }
                                    });

                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            try {
                                                // Tapping the info window opens directions to the
                                                // record, with the current GPS position as the start
                                                // only when it is not zero. A {0,0} result gives
                                                // "0.0" strings through String.valueOf, so saddr is
                                                // left out. For example, record 45.1,7.6 with GPS
                                                // 45.0,7.5 gives "daddr=45.1,7.6&saddr=45.0,7.5".
                                                double[] gps = getGPS();
                                                String gpsLat = String.valueOf(gps[0]);
                                                String gpsLon = String.valueOf(gps[1]);
                                                boolean gpsEmpty = Utils.isEmpty(gpsLat) || Utils.isEmpty(gpsLon)  || (gpsLat.equals("0") && gpsLon.equals("0")) || (gpsLat.equals("0.00") && gpsLon.equals("0.00")) || (gpsLat.equals("0.0") && gpsLon.equals("0.0")) ? true : false ;

                                                String url_str = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                                                if (!gpsEmpty) {
                                                    url_str = url_str + "&saddr=" + gpsLat + "," + gpsLon;
                                                }

                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url_str));
                                                Utils.copyBundleValue("isChild", true, intent);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    mapView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            LinearLayout shareButton = (LinearLayout) this.findViewById(R.id.share_button);
            shareButton.setVisibility(View.VISIBLE);

            // A new share button is built here and replaces any earlier child, so the container
            // holds a single button.
            shareBtn = new ClickableLayout(this.getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

            shareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The URL falls back through url, link_url_1, link_url_2, website and
                    // app_link_android. The title falls back through name, title and the two link
                    // names. The first non-null value wins.
                    String share_url = url;
                    if (share_url == null) {
                        share_url = link_url_1;
                    }
                    if (share_url == null) {
                        share_url = link_url_2;
                    }
                    if (share_url == null) {
                        share_url = website;
                    }
                    if (share_url == null) {
                        share_url = app_link_android;
                    }


                    String share_title = name;
                    if (share_title == null) {
                        share_title = title;
                    }
                    if (share_title == null) {
                        share_title = link_name_1;
                    }
                    if (share_title == null) {
                        share_title = link_name_2;
                    }

                    // Optional fields are added only when non-null. "sectionId" is always "staff",
                    // and "contentId" is put even when the id is null.
                    HashMap<String, Object> sharedData = new HashMap<>();

                    if (uniqueid != null) {
                        sharedData.put("Id", uniqueid);
                    }
                    if (share_url != null) {
                        sharedData.put("Url", share_url);
                    }
                    if (share_title != null) {
                        sharedData.put("Title", share_title);
                    }
                    if (address != null) {
                        sharedData.put("Description", address);
                    }
                    if (image != null) {
                        sharedData.put("Image", image);
                    }
                    if (adMap != null) {
                        sharedData.put("adMap", adMap);
                    }

                    sharedData.put("sectionId", "staff");
                    sharedData.put("contentId", uniqueid);


                    // A new SharePanel is created on every tap and stored in the inherited
                    // sharePanel field before it opens.
                    sharePanel = new SharePanel(StaffDetailActivity.this);
                    sharePanel.updateContents(sharedData);
                    sharePanel.open();
                }

            });
            shareButton.removeAllViews();
            shareButton.addView(shareBtn);
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        LinearLayout contactsButton = (LinearLayout) detailView.findViewById(R.id.contacts_button);
        if (contactsButton != null) {
            contactsButton.setVisibility(View.VISIBLE);
        }

        // Each contact button is added only when its value is non-empty. The phone button dials
        // through Utils.callPhone with the raw number.
        if (!Utils.isEmpty(phone)) {
            phoneBtn = new ClickableLayout(this.getActivity(), "call");

            phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone);
            phoneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Utils.callPhone(StaffDetailActivity.this, phone);
                }

            });
            contactsButton.addView(phoneBtn);
        }

        if (!Utils.isEmpty(emailAddress)) {
            emailBtn = new ClickableLayout(this.getActivity(), "email");

            emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
            emailBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent intent = null;
                    try {
                        // Starting a mailto ACTION_SENDTO intent throws when no app can handle it.
                        // The catch logs the error and the tap does nothing more.
                        intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(
                                "mailto:" + emailAddress));
                        StaffDetailActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            contactsButton.addView(emailBtn);
        }


        if (!Utils.isEmpty(url)) {
            webBtn = new ClickableLayout(this.getActivity(), "web");

            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), getString(R.string.std_link_website));
            webBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent intent = null;
                    try {
                        // The in-app web view activity class is looked up by name through the
                        // controller factory. "isChild" and "url" are passed as bundle values.
                        intent = new Intent(StaffDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("url", url, intent);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });
            contactsButton.addView(webBtn);
        }

        try {
            // The video gallery shows only when mVideoGallerys has items; otherwise its container
            // is hidden. An existing pager adapter is notified of changes instead of being
            // replaced.
            if (mVideoGallerys != null) {
                if (mVideoGallerys.size() > 0) {
                    if (findViewById(R.id.bottom_video_gallery_container) != null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.pic) != null) {
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);
                    }
                    mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if (mPager != null) {
                        if (mPager.getAdapter() == null) {
                            EmbededVideoGalleryPagerAdapter mVGalleryAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
                            mPager.setAdapter(mVGalleryAdapter);
                        } else {
                            mPager.getAdapter().notifyDataSetChanged();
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
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Drawn here from the rating in detailMap. RatingTask redraws it later with a fresh value.
        updateRatingView();

        hideProgressDialog();

        // The activity, content id, section, instance and user id are all set before init is
        // called. Both click listeners open the full comments screen, using the record's "title"
        // as the thread name.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueid);
        comments_view.setSection_id("staff");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });

        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });

        // comments is filled by getComments only on the offline path of this activity. Online, it
        // keeps whatever the parent holds.
        comments_view.setComments(comments);

        try {
            LinearLayout addFavoritesButton = (LinearLayout) findViewById(R.id.add_favorites_button);
            addFavoritesButton.removeAllViews();
            // The favorites button is hidden when the record is already a "staff" favorite or the
            // intent carries a "from_favorite" value. Otherwise a button is added whose tap stores
            // the intent's bundle values as JSON and toasts whether the favorite was new or
            // already present.
            if (mDatabaseHelper.isFavoriteExist(uniqueid, "staff") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
                addFavoritesButton.setVisibility(View.GONE);
            } else {
                if (getIntent().hasExtra("from_favorite")) {
                    if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
                        addFavoritesButton.setVisibility(View.GONE);
                    }
                } else {
                    addFavouriteBtn = new ClickableLayout(this.getActivity(), "favorites");
                    addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                    addFavouriteBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View source) {

                            try {

                                if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "staff")) {
                                    addedToFavToast();
                                } else {
                                    existedInFavToast();
                                }
                            } catch (Resources.NotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }

                    });

                    addFavoritesButton.addView(addFavouriteBtn);
                    addFavoritesButton.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tvAddressText = (TextView) findViewById(R.id.address);
        tvAddressText.setTextColor(title_text_color);

        String address_text = "";
        // Address and city are upper-cased and joined with ", ". For example, "via roma" and
        // "turin" give "VIA ROMA, TURIN", and a missing address gives just "TURIN".
        if (address != null && Utils.isNotEmpty(address)) {
            address_text = address_text + address.toUpperCase();
        }
        if (city != null && Utils.isNotEmpty(city)) {
            if (address_text.length() > 0) {
                address_text = address_text + ", ";
            }
            address_text = address_text + city.toUpperCase();
        }
        tvAddressText.setText(address_text);

        if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
            tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
        }

    } // end on CreateContentView

    /**
     * Requests cancellation of both background tasks before the parent's teardown runs.
     */
    @Override
    protected void onDestroy() {
        if (mStaffDetailTask != null) {
            mStaffDetailTask.cancel(true);
        }

        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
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
     * Merges a map into detailMap as strings, creating detailMap and productMap if they are null.
     * Null values become "" because ConcurrentHashMap rejects null values. A key already present
     * is replaced, so the later call wins.
     */
    private void updateDetailMap(final HashMap<String, Object> map) {
        if (detailMap == null) {
            detailMap = new ConcurrentHashMap<String, String>();
        }
        if (productMap == null) {
            productMap = new ConcurrentHashMap<String, String>();
        }

        if (map != null && map.size() > 0) {
            for (final Map.Entry<String, Object> iter : map.entrySet()) {
                if (detailMap.containsKey(iter.getKey())) {
                    detailMap.remove(iter.getKey());
                }
                detailMap.put(iter.getKey(), (iter.getValue() != null) ? iter.getValue().toString() : "");
                Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + iter.getKey() + ", " + iter.getValue() + "}");
            }
        }
    }

    /**
     * Loads one staff record by id, online through the REST query and offline from the local staff
     * table. Either path fills detailMap and posts onCreateContentView to the UI thread.
     */
    private class StaffDetailRestAsyncTask extends AsyncTask {
        private String staffId = "";

        StaffDetailRestAsyncTask(final String staffId, boolean isLoadableMap) {
            super(StaffDetailActivity.this.getActivity(), false);

            this.staffId = staffId;
        }

        /**
         * Exceptions anywhere in the body are logged and null is returned. No UI runnable is
         * posted when the exception happens before one.
         */
        @Override
        protected Void doInBackground(final String... params) {

            try {
                // online: query the server
                if (haveNet) {

                    MultiProductObject objects = parseJSONWithMultiProducts(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));

                    // The maps are replaced before the emptiness check. An empty reply leaves them
                    // empty, builds no content view and shows the no-data view.
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();
                    if (objects != null && objects.getDataArray().size() > 0) {
                        try {
                            // Only the first data and product entries are used. A missing product
                            // entry throws and is logged after detailMap is already filled, so the
                            // detail view is still built.
                            detailMap.putAll(objects.getDataArray().get(0));
                            productMap.putAll(objects.getProductsArray().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // onCreateContentView touches views, so it is posted from this background
                        // thread to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });
                        //store new staff
                        mDatabaseHelper.createOrUpdate(objects.getDataArray(), mGalleryImages, "app_staff", "YES");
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

                    // when offline mode
                } else {
                    Cursor cursor = null;
                    // The offline lookup needs a non-blank id, and only the first matching row is
                    // used. Its "comments" column is parsed by getComments before the view is
                    // posted, so the comments view receives it.
                    if (staffId != null && staffId.trim().length() != 0) {
                        cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_STAFF, staffId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> array = converter(cursor);
                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();
                            if (array != null && array.size() > 0) {
                                detailMap = array.get(0);

                                String comments_str = detailMap.get("comments");
                                getComments(comments_str);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });

                            }

                        }
                    }
                    // Runs on every offline path; cursor is still null when the id was blank.
                    Utils.manageCursor(cursor);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Builds the detail query. For example, id 42 and currency EUR give base +
         * "&uniqid=42&currency=EUR&app_version=2". "&token=..." is appended only when a session
         * token exists and is non-empty.
         */
        @Override
        public String setupRequest() {
            StringBuilder builder = new StringBuilder();
            builder.append(getBaseUrl("getstaff"));
            builder.append("&uniqid=");
            builder.append(staffId);
            builder.append("&currency=");
            builder.append(getDefCurrency());
            builder.append("&app_version=2");
            if (SessionProvider.getSessionToken(mContext) != null && SessionProvider.getSessionToken(mContext).length() > 0) {
                builder.append("&token=" + SessionProvider.getSessionToken(mContext));
            }

            return builder.toString();
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {

        }
    }

    /**
     * Builds the rating block from the rating JSON: a description label with the average and
     * count, a row of glyph symbols, and a count and call-to-action area, all styled from
     * rating_widget_styles. It needs a non-empty parsed rating, the rating_comments_view container
     * and non-empty styles; otherwise the container is hidden.
     */
    private void updateRatingView() {
        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
        final LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
        LinearLayout dest = (LinearLayout) findViewById(R.id.rating_comments_view);
        if (rating_map != null && rating_map.size() > 0 && dest != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
            LinearLayout ratingView = (LinearLayout) dest.findViewById(R.id.rating_view);
            if (ratingView != null) {
                // Old children are removed first because this method runs again from RatingTask on
                // each resume, and adding without clearing would duplicate the widgets.
                ratingView.removeAllViews();
            }
            LinearLayout commentsView = (LinearLayout) dest.findViewById(R.id.comments_view);
            if (commentsView != null) {
                commentsView.removeAllViews();
            }
            TextView ratingDescriptionLabel = new TextView(this);
            LinearLayout.LayoutParams ratingDescriptionLabel_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingDescriptionLabel_params.gravity = Gravity.LEFT | Gravity.CENTER;
            ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabel_params);
            ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER);
            ratingDescriptionLabel.setSingleLine(true);
            ratingDescriptionLabel.setMaxLines(1);
            ratingDescriptionLabel.setTag("ratingDescriptionLabel");

            int count = 0;
            double average = 0;
            DecimalFormat df = new DecimalFormat("0.0");
            // Numbers may arrive as JSON floats, so "12.0" becomes a count of 12. A missing key
            // leaves both the count and the average at 0.
            if (rating_map.containsKey("count") && rating_map.get("count") != null)
                count = (int) Float.parseFloat(rating_map.get("count").toString());
            if (rating_map.containsKey("average") && rating_map.get("average") != null)
                average = Double.parseDouble(rating_map.get("average").toString());

            String average_description = "";
            // The "0.0" pattern keeps one decimal. A trailing ",0" is dropped only where the
            // locale formats with a comma, so 4.0 shows as "4" there and as "4.0" with a dot
            // separator.
            average_description = "" + (df.format(average));
            if (average_description.endsWith(",0"))
                average_description = average_description.replace(",0", "");

            ratingDescriptionLabel.setText(getResources().getString(R.string.rating) + " " + average_description + "/" + count);
            LinkedTreeMap<String, Object> ratingControlParams = rating_control_build_params;
            String rating_symbol_half_glyph = "", rating_symbol_full_glyph = "", rating_symbol_empty_glyph = "";

            // Symbol sizes and spacing are in dp and multiplied by the screen density. The
            // defaults are 5 symbols of 20×20 with 0 spacing, so on a density-2.0 screen each
            // symbol is 40×40 px.
            float scale = getResources().getDisplayMetrics().density;
            int rating_h_unit = 20;
            int rating_w_unit = 20;
            Typeface rating_symbol_font = null;
            // The glyph strings and font come from the build params. A missing glyph stays "",
            // which leaves that symbol blank.
            if (ratingControlParams.containsKey("rating_symbol_font") && ratingControlParams.get("rating_symbol_font") != null) {
                rating_symbol_font = FontManager.getInstance(this).getFont(ratingControlParams.get("rating_symbol_font").toString());
            }
            if (ratingControlParams.containsKey("rating_symbol_full_glyph") && ratingControlParams.get("rating_symbol_full_glyph") != null)
                rating_symbol_full_glyph = ratingControlParams.get("rating_symbol_full_glyph").toString();
            if (ratingControlParams.containsKey("rating_symbol_half_glyph") && ratingControlParams.get("rating_symbol_half_glyph") != null)
                rating_symbol_half_glyph = ratingControlParams.get("rating_symbol_half_glyph").toString();
            if (ratingControlParams.containsKey("rating_symbol_empty_glyph") && ratingControlParams.get("rating_symbol_empty_glyph") != null)
                rating_symbol_empty_glyph = ratingControlParams.get("rating_symbol_empty_glyph").toString();
            int rating_symbols_count = ratingControlParams.containsKey("rating_symbols_count") && ratingControlParams.get("rating_symbols_count") != null ? (int) Float.parseFloat(ratingControlParams.get("rating_symbols_count").toString()) : 5;
            int rating_symbol_spacing = ratingControlParams.containsKey("rating_symbol_spacing") && ratingControlParams.get("rating_symbol_spacing") != null ? (int) Float.parseFloat(ratingControlParams.get("rating_symbol_spacing").toString()) : 0;
            rating_w_unit = ratingControlParams.containsKey("rating_symbol_width") && ratingControlParams.get("rating_symbol_width") != null ? (int) Float.parseFloat(ratingControlParams.get("rating_symbol_width").toString()) : rating_w_unit;
            rating_h_unit = ratingControlParams.containsKey("rating_symbol_height") && ratingControlParams.get("rating_symbol_height") != null ? (int) Float.parseFloat(ratingControlParams.get("rating_symbol_height").toString()) : rating_h_unit;

            LinearLayout ratingControl = new LinearLayout(this);
            LinearLayout.LayoutParams ratingControl_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingControl_params.gravity = Gravity.LEFT | Gravity.CENTER;
            ratingControl.setLayoutParams(ratingControl_params);
            ratingControl.setOrientation(LinearLayout.HORIZONTAL);
            ratingControl.setTag("ratingControl");
            // Each symbol is a single-line, centred TextView using the glyph font. The array keeps
            // them for the fill loop and the styling below.
            TextView[] symbols = new TextView[rating_symbols_count];
            for (int i = 0; i < rating_symbols_count; i++) {
                symbols[i] = new TextView(this);
                LinearLayout.LayoutParams symbols_params = new LinearLayout.LayoutParams((int) (rating_w_unit * scale), (int) (rating_h_unit * scale));
                symbols_params.gravity = Gravity.CENTER;
                symbols_params.rightMargin = (int) (rating_symbol_spacing * scale);
                symbols[i].setLayoutParams(symbols_params);
                symbols[i].setGravity(Gravity.CENTER);
                symbols[i].setSingleLine(true);
                symbols[i].setMaxLines(1);
                symbols[i].setTypeface(rating_symbol_font);
                ratingControl.addView(symbols[i]);
            }

            // A positive "rating_message_view_on_top" places the description label before the
            // symbol row; otherwise it comes after it.
            boolean rating_message_view_on_top = ratingControlParams.containsKey("rating_message_view_on_top") ? (Float.parseFloat(ratingControlParams.get("rating_message_view_on_top").toString()) > 0) : false;

            if (rating_message_view_on_top) {
                ratingView.addView(ratingDescriptionLabel);
                ratingView.addView(ratingControl);
            } else {
                ratingView.addView(ratingControl);
                ratingView.addView(ratingDescriptionLabel);
            }

            // full counts whole points, and half adds one symbol when the fraction is at least
            // 0.5. For example, average 3.7 gives full 3, then 3.7/0.5 = 7.4 → 7 and half 7 − 6 =
            // 1, so symbols 0–2 are full, 3 is half and 4 is empty. Average 4.2 gives full 4 and
            // half 0.
            int full = (int) ((double) average / 1.0);
            int half = (int) ((double) average / 0.5) - (2 * full);

            for (int i = 0; i < rating_symbols_count; i++) {
                if (i < full) {
                    symbols[i].setText(rating_symbol_full_glyph);
                } else if (i < (full + half)) {
                    symbols[i].setText(rating_symbol_half_glyph);
                } else {
                    symbols[i].setText(rating_symbol_empty_glyph);
                }
            }

            // Style keys match the widget tags. "#" styles the whole container, and the
            // "ratingControl" style is applied to every symbol.
            if (rating_widget_styles.containsKey("#"))
                MIAStyler.bindStyle(this, dest, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
            if (rating_widget_styles.containsKey("ratingDescriptionLabel"))
                MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
            if (rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> ratingControlStyles = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
                for (int i = 0; i < rating_symbols_count; i++)
                    MIAStyler.bindStyle(this, symbols[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ratingControlStyles)));
            }
            // The "leaveRatingContainer" style must contain both "background-color" and
            // "border-radius". Its drawable uses zero border width and is applied to the comments
            // area with 4 dp padding.
            if (rating_widget_styles.containsKey("leaveRatingContainer")) {
                LinkedTreeMap<String, Object> leaveRatingContainerStyles = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
                int border_color = ColorParser.parseColor(leaveRatingContainerStyles.get("background-color").toString());
                int background_color = ColorParser.parseColor(leaveRatingContainerStyles.get("background-color").toString());
                float width = 0f;
                float opacity = Float.parseFloat(leaveRatingContainerStyles.get("border-radius").toString());
                Drawable outsideBackground = Utils.getCustomDrawable(this, background_color, background_color, border_color, width, opacity, 0f);
                int padding = (int) (4 * scale);
                commentsView.setBackgroundDrawable(outsideBackground);
                commentsView.setPadding(padding, padding, padding, padding);
            }

            TextView reviewsCountLabel = new TextView(this);
            LinearLayout.LayoutParams reviewsCountLabel_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reviewsCountLabel_params.gravity = Gravity.CENTER;
            reviewsCountLabel.setLayoutParams(reviewsCountLabel_params);
            reviewsCountLabel.setGravity(Gravity.CENTER);
            reviewsCountLabel.setSingleLine(true);
            reviewsCountLabel.setMaxLines(1);
            reviewsCountLabel.setTag("reviewsCountLabel");
            reviewsCountLabel.setText(count + " " + getResources().getString(R.string.rating_count));

            TextView leaveRatingCTALabel = new TextView(this);
            LinearLayout.LayoutParams leaveRatingCTALabel_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leaveRatingCTALabel_params.gravity = Gravity.CENTER;
            leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabel_params);
            leaveRatingCTALabel.setGravity(Gravity.CENTER);
            leaveRatingCTALabel.setSingleLine(true);
            leaveRatingCTALabel.setMaxLines(1);
            leaveRatingCTALabel.setTag("leaveRatingCTALabel");
            leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

            commentsView.addView(reviewsCountLabel);
            commentsView.addView(leaveRatingCTALabel);

            if (rating_widget_styles.containsKey("reviewsCountLabel"))
                MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
            if (rating_widget_styles.containsKey("leaveRatingCTALabel"))
                MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));

            // A positive "user_has_rated" selects the already-rated alert on tap. It is read once
            // here and captured by the listener.
            final boolean usedHasRated = rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null ? (Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0) : false;
            ratingView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);
                    try {
                        String token = SessionProvider.getSessionToken(StaffDetailActivity.this);
                        // The checks run in this order: already rated shows an alert, a missing
                        // session token opens the login controller, and only then is the rating
                        // form opened. The form URL needs "section" and "content_id" in the rating
                        // map; without them the exception path shows the error alert.
                        if (usedHasRated) {
                            AlertDialog.Builder mAlert = new AlertDialog.Builder(StaffDetailActivity.this);
                            mAlert.setTitle(getResources().getString(R.string.rating_already_left));
                            mAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            mAlert.show();
                        } else if (token == null || token.length() == 0) {
                            Intent intent = new Intent(StaffDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                            intent.putExtra("isChild", true);
                            startActivity(intent);
                        } else {
                            // The form intent comes from NavigationFactory by rating_container_id.
                            // Its URL carries the user id, section, content id, session token,
                            // language code and the "hide_review" setting.
                            Intent toUserCommentsActivity = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);

                            if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
                                toUserCommentsActivity.putExtra("content_id", rating_map.get("content_id").toString());
                            if (rating_map.containsKey("section") && rating_map.get("section") != null)
                                toUserCommentsActivity.putExtra("section_id", rating_map.get("section").toString());
                            if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
                                toUserCommentsActivity.putExtra("content_type", rating_map.get("content_type").toString());
                            toUserCommentsActivity.putExtra("isChild", true);
                            toUserCommentsActivity.putExtra("url", "https://ratings-host.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) +
                                    "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() +
                                    "&token=" + SessionProvider.getSessionToken(mContext) + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this)
                                    .getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));

                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), toUserCommentsActivity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder mAlert = new AlertDialog.Builder(StaffDetailActivity.this);
                        mAlert.setTitle(getResources().getString(R.string.std_error_title));
                        mAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        mAlert.show();
                    }
                }
            });

            // Tapping the count area opens the instance named by rating_listings_container_id with
            // the ratings list URL. It passes "section" and "contenttype" extras, unlike the form,
            // and any failure shows the error alert.
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
                    try {
                        Intent toRatingListingsActivity = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
                            toRatingListingsActivity.putExtra("content_id", rating_map.get("content_id").toString());

                        if (rating_map.containsKey("section") && rating_map.get("section") != null)
                            toRatingListingsActivity.putExtra("section", rating_map.get("section").toString());

                        if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
                            toRatingListingsActivity.putExtra("contenttype", rating_map.get("content_type").toString());
                        toRatingListingsActivity.putExtra("userid", getResources().getString(R.string.user_id));

                        toRatingListingsActivity.putExtra("isChild", true);
                        toRatingListingsActivity.putExtra("url", "http://ratings-host.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) +
                                "&section=" + rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) +
                                "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this)
                                .getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));

                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), toRatingListingsActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder mAlert = new AlertDialog.Builder(StaffDetailActivity.this);
                        mAlert.setTitle(getResources().getString(R.string.std_error_title));
                        mAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        mAlert.show();
                    }
                }
            });

        } else if (dest != null) {
            dest.setVisibility(View.GONE);
        }

        // A "fromFavorites" bundle value of "YES" hides the rating block even after it was built.
        if (Utils.hasBundleValue(getIntent(), "fromFavorites") && Utils.getBundleValue(getIntent(), "fromFavorites") != null
                && Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
            dest.setVisibility(View.GONE);
        }
    } // end updateRatingView()


    /**
     * Runs RatingTask on every resume, including the first, so the rating refreshes whenever the
     * screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        new RatingTask().execute();

    }

    /**
     * Re-fetches the rating for the current record. The request is built in the background from
     * mStaffDetailTask, and onPostExecute runs on the main thread, where it can update views.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... params) {
            data = null;

            // Nothing is fetched offline or when no id was resolved, since mStaffDetailTask is
            // then null. data stays null and onPostExecute does nothing.
            if (haveNetConnection()) {
                if (mStaffDetailTask != null) {
                    String request = mStaffDetailTask.setupRequest();
                    data = parseJSONWithMultiProducts(query(request));
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the first record's "rating" is taken. An empty data array throws and is logged,
            // which leaves the current rating view unchanged.
            if (data != null) {
                try {
                    ConcurrentHashMap<String, String> temp;
                    temp = data.getDataArray().get(0);

                    rating = temp.get("rating");

                    updateRatingView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Plain synchronous GET that returns the body as UTF-8 text, or "" on any failure. The
         * 5000 ms limit applies to opening the connection. A new client is made per call, and its
         * connection manager is shut down before returning.
         */
        private String query(String url) {
            String data = "";

            DefaultHttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);

            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse;
            try {
                httpResponse = client.execute(httpGet);
                if (httpResponse != null) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        try {
                            data = EntityUtils.toString(entity, "UTF-8");
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
            client.getConnectionManager().shutdown();

            return data;
        }

    }

}
