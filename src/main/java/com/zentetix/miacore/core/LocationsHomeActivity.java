/*
 * Builds the location home screen. It has a card for the selected location, a thumbnail gallery of
 * every location, and short news and events lists, filled from the server or, offline, from the
 * local database tables. Loading runs as a chain: the locations task settles the default location
 * and starts the news task, whose completion starts the events task, whose completion builds the
 * gallery, reveals the scroll view and hides the progress dialog. The selected id is shared
 * through default_location and the "default_location_id" preference. Dismissing the
 * change-location popup may run a logout and restarts the chain.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshScrollView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base list activity for shared state such as the progress dialog, offline body,
 * database helper, preferences and ad fields, but fills its own news and events lists through the
 * task chain rather than through the base list hooks.
 */
public final class LocationsHomeActivity extends ZenteTixListActivity {
    private PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Static handle to the live instance so other screens can reach it and call onFakeRestart; set
     * in onCreate and cleared in onDestroy only while it still points to that instance.
     */
    private static LocationsHomeActivity locationHomeActivity;
    private ListView mListViewNews;
    private ListView mListViewEvent;
    private NewsArrayAdapter mNewsArrayAdapter;
    private EventsArrayAdapter mEventsArrayAdapter;
    private LinearLayout mainTableHeader;
    private LinearLayout locationDetailLayout;
    private LinearLayout tvHolder;
    private LinearLayout changeClubLayout;
    protected Button logout;
    /**
     * Set true before each locations load; the locations task's UI step reads it to decide whether
     * to hide the offline body and whether the offline toast may show.
     */
    private boolean genericLoadStatus = false;
    /**
     * uniqueid of the selected location. It comes from the "default_location_id" preference or,
     * for internal links, from the intent extra "Id", and is filled from the row flagged
     * default_location "1" when it is still empty after the first load.
     */
    private String default_location;
    private String token;
    /**
     * Current logout request; a new one cancels it first, and onDestroy cancels it too.
     */
    private LogoutTask taskLogout;

    private LocationsRestAsyncTask locationsTask;
    private NewsRestAsyncTask newsTask;
    private EventsRestAsyncTask eventAsyncTask;

    /**
     * True when the intent carries isInternalLink. The screen then shows the passed location from
     * the cached table instead of loading locations, so the news and events tasks are not started,
     * and the change-club bar is left unset.
     */
    private boolean isInternalLink;

    /**
     * Sent as request_type with every events request; it is only assigned here.
     */
    private String request_type = "future_events";
    private TextView tvTitle;
    private TextView tvSubtitle;
    private AwesomeTextView cityIcon;
    private TextView tvCity;
    private ImageView headerBackground;
    /**
     * Download of the large header image for the selected location; starting a new one cancels the
     * previous one.
     */
    private DownloadLocationImageTask loadHeaderImage;

    /**
     * Non-null only while the change-location popup is open, which stops changeClubListener from
     * opening a second one; the dismiss handler sets it back to null.
     */
    private ChangeLocationPopup popup;

    /**
     * Replaced by the session map in onCreate when no token arrives in the intent.
     */
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);

    /**
     * Location rows from the latest server response; onPrePreExecute replaces its contents and the
     * events task reads it to build the gallery when online.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mLocationDataSet = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so other screens can find this instance through getLocationsHomeActivity
        // while it is being built.
        locationHomeActivity = this;

        setContentView(R.layout.location_home_layout2, R.id.lne_main_scroll_container);

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.lne_main_scroll_container);

        // An internal link overrides the stored default with the id passed in the intent; the
        // override is not written back to preferences.
        default_location = mAppPreference.getString("default_location_id");
        isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);
        if(isInternalLink) {
            default_location = getIntent().getStringExtra("Id");
        }
        // Without a token extra the session map is used, and its token only when the map holds
        // more than one entry, so an empty or single-entry session leaves token as the missing
        // extra's null.
        token = getIntent().getStringExtra(UserData.KEY_TOKEN);
        if (Utils.isEmpty(token)) {
            loginMap = SessionProvider.sessionManager(this);
            if (loginMap.size() > 1) {
                token = loginMap.get(UserData.KEY_TOKEN);
            }
        }
        gps = new GPSTracker(getActivity());
        Utils.hideSoftKeyboard(getActivity());
        if (loadingDialog != null) {
            showProgressDialog();
        }
        // View setup and the first load run only after default_location and the GPS tracker are
        // ready, because the news request can read the tracker's coordinates.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        try {
            // Pull-to-refresh restarts the whole chain: it cancels a running locations task, hides
            // the scroll view until the events task shows it again and shows the progress dialog;
            // without a connection it shows the cached tables instead.
            mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    boolean haveNetConnection = haveNetConnection();
                    if (haveNetConnection) {
                        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        haveNet = true;
                        ptrTriggered = true;
                        genericLoadStatus = true;
                        if (locationsTask != null) {
                            locationsTask.cancel(true);
                        }
                        // The content stays hidden behind the progress dialog until
                        // EventsRestAsyncTask.onPostExecute makes it visible.
                        mPullRefreshScrollView.setVisibility(View.GONE);
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        isDataLoading = true;
                        locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                        locationsTask.run(locationsTask.setupRequest());
                    } else {
                        haveNet = false;
                        offlineListView();
                    }
                }

            });

            mScrollView = mPullRefreshScrollView.getRefreshableView();
            mPullRefreshScrollView.setVisibility(View.GONE);
            if (loadingDialog != null) {
                showProgressDialog();
            }
            // The inherited map and spinner views are hidden on this screen when they exist.
            if(mappa != null) {
                mappa.setVisibility(View.GONE);
            }
            if(spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            // The background image is loaded only when its setting exists; centre-crop scaling is
            // applied either way.
            if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }
            bgContainer.setScaleType(SCALE_CENTER_CROP);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.table_header_layout);

            // The main header is built and attached but its container is hidden, and its own
            // background image is hidden too. headerBackground is then repointed at the
            // activity-level image, so later Glide loads land there.
            mainTableHeader = (LinearLayout) getMainTableHeaderView(component);
            headerLayout.addView(mainTableHeader);
            setMainTableHeaderTitle(mainTableHeader, "locations_home","");
            // With an empty image, setMainTableHeaderTitle above only applied the header setting
            // and background, not an image load.
            headerBackground = (ImageView) mainTableHeader.findViewById(R.id.backgroundImage);
            headerBackground.setVisibility(View.GONE);
            headerBackground = (ImageView) findViewById(R.id.headerImageBackground);
            headerBackground.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);

            // Retry with a connection hides the offline body and shows the progress dialog. An
            // internal link only re-reads the location from the cached table; otherwise the
            // locations task restarts the full chain.
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean haveNetConnection = haveNetConnection();
                    if (haveNetConnection) {
                        haveNet = true;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        genericLoadStatus = true;
                        if(isInternalLink) {
                            displayLocationDetail();
                        } else {
                            if (locationsTask != null) {
                                locationsTask.cancel(true);
                            }
                            isDataLoading = true;
                            locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }
                    } else {
                        haveNet = false;
                        offlineListView();
                    }

                }

            });

            // Parsed without a presence check: a non-numeric value throws NumberFormatException,
            // which the catch at the end of this method swallows, so none of the later setup and
            // not even the first load runs.
            int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_location_home_border_radius"));

            // Text sizes default to 16, 14 and 9 and change only when the key exists; a present
            // but non-numeric value also ends setup through the outer catch.
            float lne_title_size = 16;
            if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
                lne_title_size = Float.parseFloat(IPConstants.getKeySafely("app_std_title_box_size"));

            float lne_subtitle_size = 14;
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
                lne_subtitle_size = Float.parseFloat(IPConstants.getKeySafely("app_std_subtitle_box_size"));

            float lne_label_size = 9;
            if (IPConstants.app_settings.containsKey("app_std_label_box_size"))
                lne_label_size = Float.parseFloat(IPConstants.getKeySafely("app_std_label_box_size"));

            // A full-width value of "yes" removes the side padding of the scroll content; any
            // other value keeps 10 px on each side, with 20 px at the bottom either way.
            int padding_left_right = 10;
            String full_width = IPConstants.getKeySafely("app_std_box_full_width");
            if (full_width.equalsIgnoreCase("yes"))
                padding_left_right = 0;

            // Pins the pull-to-refresh view between the header container and the ad area of the
            // surrounding RelativeLayout.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mPullRefreshScrollView.getLayoutParams();
            mScrollView.setPadding(padding_left_right, 0, padding_left_right, 20);

            p.addRule(RelativeLayout.BELOW, R.id.header_container);
            p.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
            mPullRefreshScrollView.setLayoutParams(p);

            LinearLayout locaton_info = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.location_info);
            locationDetailLayout = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.display_location_detail);

            int bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg"));
            int bg_color_pressed = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg_pressed"));

            // A "clear" setting leaves the colour at 0, which is fully transparent ARGB;
            // title_color also colours the bar and change-club controls below, and subtitle_color
            // the address, city and city icon.
            int title_color = 0;
            if (!IPConstants.getKeySafely("app_std_location_home_choose_location_title_color").equalsIgnoreCase("clear"))
                title_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_title_color"));

            int subtitle_color = 0;
            if (!IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color").equalsIgnoreCase("clear"))
                subtitle_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color"));

            GradientDrawable bgshape = CustomGradientDrawable.getShapedDrawable(borderRadius, bg_color, Color.GRAY, 0, null);
            GradientDrawable bgshapePressed = CustomGradientDrawable.getShapedDrawable(borderRadius, bg_color_pressed, Color.GRAY, 0, null);

            // The pressed entry must come before the empty state set, because StateListDrawable
            // uses the first matching entry and an empty set matches every state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, bgshapePressed);
            states.addState(new int[] {}, bgshape);

            // Only the tappable detail card gets the pressed variant; the outer info box keeps the
            // plain shape.
            locationDetailLayout.setBackgroundDrawable(states);

            locationDetailLayout.setPadding(10, 10, 0, 10);

            // The plain shape object is shared here with the detail card's default state.
            locaton_info.setBackgroundDrawable(bgshape);

            tvTitle = (TextView) findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(lne_title_size);
            tvTitle.setTextColor(title_color);

            tvSubtitle = (TextView) findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(lne_subtitle_size);
            tvSubtitle.setTextColor(subtitle_color);

            cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(subtitle_color);

            tvCity = (TextView) findViewById(R.id.tvCityName);
            tvCity.setTextSize(lne_label_size);
            tvCity.setTextColor(subtitle_color);

            // Fonts are loaded from the assets "fonts/" folder by the configured file name; the
            // subtitle font also applies to the city label.
            if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_table_font_android"));
                tvTitle.setTypeface(tf);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
                tvSubtitle.setTypeface(tf);
                tvCity.setTypeface(tf);
            }

            // The marker icon, label and surrounding bar all open the popup through
            // changeClubListener.
            if(!isInternalLink) {
                changeClubLayout = (LinearLayout) findViewById(R.id.changePlace);

                View bar = findViewById(R.id.bar);
                bar.setBackgroundColor(title_color);

                AwesomeTextView tvIconMarker = (AwesomeTextView) findViewById(R.id.tvIconMarker);
                tvIconMarker.setIconByKey("icon_marker_location");
                tvIconMarker.setIconColor(title_color);
                tvIconMarker.setIconSize(16);
                tvIconMarker.setOnClickListener(changeClubListener);

                TextView tvChangeClub = (TextView) findViewById(R.id.tvChangeClub);
                tvChangeClub.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
                tvChangeClub.setTextSize(lne_subtitle_size);
                tvChangeClub.setTextColor(title_color);
                tvChangeClub.setOnClickListener(changeClubListener);

                // Transparent at rest, showing the pressed colour only while touched.
                GradientDrawable bgshape1 = CustomGradientDrawable.getShapedDrawable(borderRadius, bg_color_pressed, Color.GRAY, 0, null);
                StateListDrawable states1 = new StateListDrawable();
                states1.addState(new int[] { android.R.attr.state_pressed }, bgshape1);
                states1.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));

                changeClubLayout.setBackgroundDrawable(states1);
                changeClubLayout.setOnClickListener(changeClubListener);
            }
            // tvHolder is the choose-location prompt; it also opens the popup, and
            // setLocationGallery hides it once a default location is known.
            tvHolder = (LinearLayout) findViewById(R.id.tvHolder);

            GradientDrawable bgshape3 = CustomGradientDrawable.getShapedDrawable(16, Color.WHITE, Color.GRAY, 1, null);
            tvHolder.setBackgroundDrawable(bgshape3);
            TextView lne_select_location = (TextView) findViewById(R.id.tvSelectLocation);

            lne_select_location.setVisibility(View.VISIBLE);
            lne_select_location.setText(Html.fromHtml(getString(R.string.choose_location_location_home)));
            lne_select_location.setTypeface(webFont);
            lne_select_location.setTextColor(bg_color);

            tvHolder.setFocusable(true);
            tvHolder.setFocusableInTouchMode(true);
            tvHolder.setOnClickListener(changeClubListener);

            mListViewNews = (ListView) findViewById(R.id.newsList);
            // Asks the parent scroll view not to intercept touches that start on the news list.
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // setListViewAppearance adds the header row that setListHeaderTitle then sizes and
            // titles.
            mListViewNews = setListViewAppearance(mListViewNews, "news");
            setListHeaderTitle(mListViewNews, "news");

            // News rows carry their id in tag R.id.uniqueid; a row without one does nothing. The
            // detail screen gets the ad settings, "from" set to locations_home and isChild.
            mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        String uniqueId = (String) view.getTag(R.id.uniqueid);

                        if (StringUtils.isNotEmpty(uniqueId)) {
                            Intent notificationDetail = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                            notificationDetail.putExtra("uniqueid", uniqueId);
                            notificationDetail.putExtra("adMap", adMap);
                            notificationDetail.putExtra("from", "locations_home");
                            notificationDetail.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, notificationDetail);

                            // An ad is requested after opening the detail only when adBools[2] is
                            // true and an ad manager exists.
                            if (adBools[2]) {
                                if (mManager != null) {
                                    mManager.requestAdAndShow(2000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            mListViewEvent = (ListView) findViewById(R.id.eventList);
            mListViewEvent = setListViewAppearance(mListViewEvent, "events");
            setListHeaderTitle(mListViewEvent, "events");

            // Same as the news handler but opens the event detail and sends no "from" extra.
            mListViewEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String uniqueId = (String) view.getTag(R.id.uniqueid);

                        if (StringUtils.isNotEmpty(uniqueId)) {
                            Intent notificationDetail = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
                            notificationDetail.putExtra("uniqueid", uniqueId);
                            notificationDetail.putExtra("adMap", adMap);
                            notificationDetail.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, notificationDetail);

                            if (adBools[2]) {
                                if (mManager != null) {
                                    mManager.requestAdAndShow(2000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // A view keeps one OnTouchListener, so this replaces the news list's listener set
            // above; both lists now return false and leave touches to normal handling.
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            mListViewEvent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // First load: an internal link only fills the card from the cached table; otherwise
            // the locations task starts the chain.
            if(isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;
                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }
                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }

            if (IPConstants.app_settings.containsKey("app_std_home_sample_bg_color")) {
                mPullRefreshScrollView.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_home_sample_bg_color")));
            }
        } catch (NumberFormatException e) {
            // Only number-format and missing-resource errors are caught, and either one stops
            // setup at the failing step.
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the advanced location detail for the id in the clicked view's R.id.uniqueid tag;
     * gallery thumbnails and the image header use it. isChild is added through
     * Utils.copyBundleValue rather than a direct extra.
     */
    private View.OnClickListener detailListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                try {
                    String uniqueIdD = (String) view.getTag(R.id.uniqueid);
                    if (Utils.isNotEmpty(uniqueIdD)) {
                        Intent notificationDetailD = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                        notificationDetailD.putExtra("uniqueid", uniqueIdD);
                        notificationDetailD.putExtra("adMap", adMap);
                        Utils.copyBundleValue("isChild", true, notificationDetailD);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, notificationDetailD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The popup opens only when no load is running, none is already open, an activity exists and
     * the app_locations table holds more than one row.
     */
    private View.OnClickListener changeClubListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isDataLoading && popup == null) {
                if (getActivity() != null) {
                    if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                        showPopup(LocationsHomeActivity.this);
                    }
                }
            }
        }
    };

    /**
     * The popup is built from the cached location rows, and the cursor is released right after
     * conversion.
     */
    private void showPopup(final LocationsHomeActivity activity) {
        if(activity != null) {
            try {
                Cursor cLoc = mDatabaseHelper.getLocations();
                popup = new ChangeLocationPopup(activity, converter(cLoc));
                Utils.manageCursor(cLoc);

                // Dismiss re-reads "default_location_id" on each row and updates the card from the
                // first matching row. It then reloads online or shows cached data offline, and
                // finally clears popup.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        Cursor cursor = mDatabaseHelper.getLocations();
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            default_location = mAppPreference.getString("default_location_id");
                            if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                                tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                                tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                                tvCity.setText(cursor.getString(cursor.getColumnIndex("city")));
                                // The logout runs whenever the stored default matches a row,
                                // including when the same location is chosen again.
                                new Logout().onLogout();
                                break;
                            }
                            cursor.moveToNext();
                        }
                        Utils.manageCursor(cursor);

                        boolean haveNetConnection = haveNetConnection();
                        if (haveNetConnection) {
                            if(isInternalLink) {
                                displayLocationDetail();
                            } else {
                                genericLoadStatus = true;
                                if (locationsTask != null) {
                                    locationsTask.cancel(true);
                                }
                                mPullRefreshScrollView.setVisibility(View.GONE);
                                if (loadingDialog != null) {
                                    showProgressDialog();
                                }
                                isDataLoading = true;
                                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                                locationsTask.run(locationsTask.setupRequest());
                            }
                        } else {
                            offlineListView();
                        }
                        // Cleared last, after the reload has started; changeClubListener also
                        // waits for isDataLoading to drop before opening again.
                        popup = null;
                    }
                });
                popup.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the find-location header and thumbnail strip from the given rows on every call,
     * removing earlier children first. The row matching default_location also loads the large
     * header image. It then chooses between the choose-location prompt and the detail card, and
     * hides the change-club bar with fewer than two rows.
     */
    private void setLocationGallery(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationGallery) {
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        if (headerLayout.getChildCount() > 0) {
            headerLayout.removeAllViews();
        }
        headerLayout.addView(getListHeaderView(""));

        setListHeaderTitle(headerLayout, "find_location");

        int border_color = ColorParser.parseColor("cccccc");
        GradientDrawable bgshape = CustomGradientDrawable.getShapedDrawable(5, Color.WHITE, border_color, 1, null);
        GradientDrawable bgshape_pressed = CustomGradientDrawable.getShapedDrawable(5, Color.LTGRAY, border_color, 1, null);

        LinearLayout gallery = (LinearLayout) findViewById(R.id.gallery_thumbs);

        if (gallery.getChildCount() > 0) {
            gallery.removeAllViews();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int locationGallerySize = locationGallery.size();
        for (int i = 0; i < locationGallerySize; i++) {
            ConcurrentHashMap<String, String> map = locationGallery.get(i);
            LocationImageView thumb = new LocationImageView(mContext);
            String imageName = map.get("image");
            // For the default location, the same image name is also loaded as the large screen
            // header.
            if(map.get("uniqueid").equalsIgnoreCase(default_location)) {
                setMainTableHeaderTitle(mainTableHeader, "locations_home", imageName);
            }

            // Thumbnail URL is base_cdn, then the user_id string, then "/70x70c/" and the image
            // name; image "gym.jpg" gives base_cdn + user_id + "/70x70c/gym.jpg".
            String thumb_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/70x70c/" + imageName;
            Logger.onChannel(Channel.DEBUG, "# IMAGE URL 1 : " + thumb_url);
            thumb.loadImage(thumb_url, true, null, true);
            thumb.setLocationName(map.get("name"));
            // detailListener reads this tag to open the location's detail.
            thumb.setTag(R.id.uniqueid, map.get("uniqueid"));
            thumb.setOnClickListener(detailListener);
            gallery.addView(thumb);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, bgshape_pressed);
            states.addState(new int[] {}, bgshape);

            thumb.setBackgroundDrawable(states);

            if (i == 0) {
                params.setMargins(15, 0, 5, 0);
            } else if (i == locationGallerySize - 1) {
                params.setMargins(5, 0, 10, 0);
            } else {
                params.setMargins(5, 0, 5, 0);
            }

            thumb.setLayoutParams(params);

        }

        // Runs only while the prompt is visible. A non-empty default_location hides it on the
        // first row; otherwise rows are checked in order until one has default_location "1".
        // Example: no default and flags "0","1" show the prompt at the first row, then hide it at
        // the second.
        if (tvHolder.getVisibility() == View.VISIBLE) {
            for (ConcurrentHashMap<String, String> map : locationGallery) {
                if (map.get("default_location").equals("1") || Utils.isNotEmpty(default_location)) {
                    tvHolder.setVisibility(View.GONE);
                    locationDetailLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    tvHolder.setVisibility(View.VISIBLE);
                    locationDetailLayout.setVisibility(View.GONE);
                }
            }
        }

        // changeClubLayout is only created when not opened from an internal link
        if (locationGallerySize < 2 && changeClubLayout != null)
            changeClubLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the card from the cached row whose uniqueid equals default_location, compared
     * case-sensitively. Every row is scanned without stopping, so if two rows share the id the
     * later one wins.
     */
    private void displayLocationDetail() {

        Cursor cursor = mDatabaseHelper.getLocations();
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex("uniqueid")).equals(default_location)) {
                    tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                    tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                    String city = cursor.getString(cursor.getColumnIndex("city"));
                    if (StringUtils.isNotEmpty(city)) {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(city));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the icon and label space, so the card
                        // layout does not shift when a city is missing.
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                cursor.moveToNext();
            }
        } else {
            // An empty locations table means no default can be shown, so the no-default offline
            // toast appears.
            showOfflineToastForDefaultLocation();
        }
        Utils.manageCursor(cursor);
    }

    /**
     * Returns the parent TabGroupActivity when the intent extra fromParent equals "yes" in any
     * case; otherwise, including with no intent, the inherited activity field. Intents, adapters
     * and the tasks here all use it as their context.
     */
    @Override
    public Activity getActivity() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("fromParent")) {
                if (getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes"))
                    return (TabGroupActivity) this.getParent();
                else
                    return this.activity;
            } else {
                return this.activity;
            }
        } else {
            return this.activity;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private interface LogoutListener {
        void onLogout();
    }

    /**
     * Starts the logout request, asks the courses and booking screens to reload through
     * onFakeRestart when they are alive, and asks the shop API helper to regenerate the current
     * cart. executeInforyouLogout only starts the request, so these steps do not wait for it.
     */
    private class Logout implements LogoutListener {
        public Logout() {
        }

        @Override
        public void onLogout() {
            executeInforyouLogout();
            if (CoursesListActivity.getCoursesListActivity() != null) {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            }
            if (BookingDaySelectionActivity.getBookingDaySelectionActivity() != null) {
                BookingDaySelectionActivity.getBookingDaySelectionActivity().onFakeRestart();
            }
            MIAShopAPICall.regenerateCurrentCart(null, null);
        }
    }

    /**
     * Turns a JSON response into one string map per object in "data", reading each value with
     * optString. For "news" it also fills adMap from "adv_settings" and recomputes adBools. Keys
     * are visited in the object's own order, so "adv_settings" may be read before or after "data".
     * Any failure goes to handleExceptions and returns null, which every caller here checks before
     * using the list.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONs(String jsonData, String category) {
        String key;
        JSONArray list;
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {
            JSONObject jsonObjReport = new JSONObject(jsonData);
            Iterator<String> itKeys = jsonObjReport.keys();
            // The inherited nextDataUrl is reset to empty; nothing in this method sets it again.
            nextDataUrl = "";
            while (itKeys.hasNext()) {
                key = itKeys.next();
                if (key.equals("data")) {
                    list = jsonObjReport.getJSONArray(key);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        Iterator<String> itelemKeys = obj.keys();
                        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                        while (itelemKeys.hasNext()) {
                            final String elemKey = itelemKeys.next();
                            map.put(elemKey, obj.optString(elemKey));
                        }
                        mData.add(map);
                        // Only the first two events and the first news item are kept
                        if ((category.equalsIgnoreCase("events") && i == 1) || (category.equalsIgnoreCase("news") && i == 0)) {
                            // The break comes after the add, so the item at the limit is kept; the
                            // "locations_home" category has no limit and keeps every item.
                            break;
                        }
                    }
                } else if (key.equals("adv_settings") && category.equalsIgnoreCase("news")) {
                    // Empty ad values are stored as "", then setAd applies the updated map.
                    JSONObject obj = jsonObjReport.getJSONObject(key);
                    Iterator<String> itelemKeys = obj.keys();
                    while (itelemKeys.hasNext()) {
                        final String elemKey = itelemKeys.next();
                        final String v = obj.optString(elemKey);
                        if (Utils.isEmpty(v)) {
                            adMap.put(elemKey, "");
                        } else {
                            adMap.put(elemKey, v);
                        }
                    }
                    setAd();
                }
            }
            if (category.equalsIgnoreCase("news")) {
                // Recomputed only for news responses, after every key of the response has been
                // read.
                adBools = getAdBooleans(adMap);
            }
            return mData;
        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            return null;
        }
    }

    /**
     * Shows cached news for default_location after marking the screen offline; the offline body is
     * hidden only when cached rows exist.
     */
    private void offlineNewsListView() {
        haveNet = false;
        Cursor cNewsList = null;
        try {
            cNewsList = mDatabaseHelper.getLocationHomeNews(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + cNewsList.getCount());
            if (cNewsList.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> news = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newsList = converter(cNewsList);
                if (newsList != null && newsList.size() > 0) {
                    for (ConcurrentHashMap<String, String> data : newsList) {
                        news.add(data);
                    }
                }
                if (news.size() > 0) {
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, news, false, haveNet, gps);
                    mListViewNews.setAdapter(mNewsArrayAdapter);
                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                    mListViewNews.setVisibility(View.GONE);
                } else {
                    mListViewNews.setVisibility(View.GONE);
                }
            } else {
                mListViewNews.setVisibility(View.GONE);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is released after the try, also when the query itself failed.
        Utils.manageCursor(cNewsList);
    }

    /**
     * Shows up to the cached events for default_location as a visible list when rows exist. It is
     * the offline step that hides the progress dialog and ends the pull-to-refresh animation.
     */
    private void offlineEventListView() {
        Cursor cEventList = null;
        try {
            haveNet = false;
            cEventList = mDatabaseHelper.getLocationHomeEvents(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + cEventList.getCount());
            if (cEventList.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> events = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventList = converter(cEventList);
                if (eventList != null && eventList.size() > 0) {
                    for (ConcurrentHashMap<String, String> data : eventList) {
                        events.add(data);
                    }
                }
                if (events.size() > 0) {
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, events, false, haveNet, gps, "");
                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                    mListViewEvent.setVisibility(View.VISIBLE);
                } else {
                    mListViewEvent.setVisibility(View.GONE);
                    if (mListViewNews.getVisibility() == View.GONE && mListViewEvent.getVisibility() == View.GONE) {
                    }
                }
            } else {
                mListViewEvent.setVisibility(View.GONE);
                if (mListViewNews.getVisibility() == View.GONE && mListViewEvent.getVisibility() == View.GONE) {
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        Utils.manageCursor(cEventList);
        // Runs even after an error above, so the offline path never leaves the dialog showing.
        hideProgressDialog();
        mPullRefreshScrollView.onRefreshComplete();
    }

    /**
     * Offline fallback in the same order as the online chain: news, then events, then the gallery
     * from the cached location rows when there are any.
     */
    @Override
    public void offlineListView() {
        offlineNewsListView();
        offlineEventListView();
        Cursor cursor = mDatabaseHelper.getLocations();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            setLocationGallery(converter(cursor));
        }
        Utils.manageCursor(cursor);
    }

    /**
     * Two modes chosen by image. An empty image styles the header from the settings for the given
     * location key; a non-empty image loads that picture into the screen header and makes the
     * header open the default location's detail.
     */
    private void setMainTableHeaderTitle(LinearLayout header, String location, String image) {
        if (header != null) {

            if(Utils.isEmpty(image)) {
                if (Utils.isNotEmpty(location)) {
                    // Return if the settings does not allow the header
                    if ((!IPConstants.app_settings.containsKey("app_has_header")) || (!IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes"))) {
                        // With no app_has_header setting, or any value other than "yes", the
                        // header is hidden and detached from the inherited list; errors from that
                        // removal are ignored.
                        header.setVisibility(View.GONE);
                        try {
                            mListView.removeHeaderView(header);
                        } catch (Exception e) {
                        }
                        return;
                    }

                    // The location-specific background is used only for app_has_custom_header
                    // "YES" in any case; otherwise the default background is set.
                    if (IPConstants.app_settings.containsKey("app_has_custom_header")) {
                        if (IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES")) {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), header, location);
                        } else {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), header, null);
                        }
                    } else {
                        CustomTableHeader.setBackGroundOfTableHeader(getActivity(), header, null);
                    }
                }
            } else {
                // A grey background and a visible progress bar stand in while the image downloads;
                // the header itself is hidden.
                int e7e7e7 = ColorParser.parseColor("e7e7e7");
                header.setBackgroundColor(e7e7e7);

                LinearLayout progressBar = (LinearLayout)mPullRefreshScrollView.findViewById(R.id.id_progressBar);
                progressBar.setBackgroundColor(e7e7e7);
                progressBar.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);

                widthDevice = getResources().getDisplayMetrics().widthPixels;

                String height = "180";
                // Sized to the screen width; on a 1080 px wide screen with image "club.jpg" the
                // path ends in "/1080x180c/club.jpg".
                String thumb_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + height + "c/" + image;
                Logger.onChannel(Channel.DEBUG, "# IMAGE URL 2 : " + thumb_url);

                // Both the passed header and the inherited header field carry the URL before the
                // download task receives the header.
                header.setTag(thumb_url);
                this.header.setTag(thumb_url);

                // Cancelling first leaves only one header download running, for the latest image.
                if (loadHeaderImage != null) {
                    loadHeaderImage.cancel(true);
                }
                loadHeaderImage = new DownloadLocationImageTask(widthDevice, getActivity(), progressBar);
                loadHeaderImage.execute(header);

                // Glide loads the same URL into the activity-level header image chosen in
                // onCreateContentView.
                Glide.with(this).load(thumb_url).into(headerBackground);

                // The default location's id in this tag is what detailListener opens when the
                // header is tapped.
                header.setTag(R.id.uniqueid,default_location);

                header.setClickable(true);
                header.setOnClickListener(detailListener);
            }
        }
    }

    /**
     * Inflates the table header and styles its title from the location_home settings. A
     * non-numeric left margin or size setting throws NumberFormatException to the caller.
     */
    private View getMainTableHeaderView(String component) {
        int marginTitleLeft = 0;
        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home"))
            marginTitleLeft = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));

        LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        MarqueeTextView tableTitle = (MarqueeTextView) headerLayout.findViewById(R.id.table_title_header);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams titleParamsTablet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        boolean isTablet = Utils.isTablet(getActivity());

        // Both branches give the title MATCH_PARENT width and WRAP_CONTENT height.
        if (!isTablet)
            tableTitle.setLayoutParams(titleParams);
        else
            tableTitle.setLayoutParams(titleParamsTablet);

        tableTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_main_header_color_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_font_android_location_home"))
            tableTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_main_header_font_android_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_size_location_home")) {
            tableTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_main_header_size_location_home")));
        }
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The configured margin becomes left padding, with 5 px above and below.
        headerLayout.setPadding(marginTitleLeft, 5, 0, 5);

        return headerLayout;
    }

    /**
     * Finds the tableHeader view inside the given view, fixes its height at 40 dp (80 px at
     * density 2.0), colours it and sets an upper-cased title for "news", "events" or
     * "find_location"; other types keep the inflated text, and an empty type does nothing.
     */
    private void setListHeaderTitle(View header, String type) {

        if (Utils.isNotEmpty(type)) {
            LinearLayout layout = (LinearLayout) header.findViewById(R.id.tableHeader);

            ViewGroup.LayoutParams lparams = layout.getLayoutParams();
            int headerHeight = 40;
            if (lparams != null) {
                lparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerHeight, getResources().getDisplayMetrics());
                layout.setLayoutParams(lparams);
            } else {
                // Without existing params it uses AbsListView params, since this row usually sits
                // in a ListView header.
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerHeight, getResources().getDisplayMetrics())));
            }

            layout.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_bg_color_location_home")));

            MarqueeTextView mTableTitle = (MarqueeTextView) layout.findViewById(R.id.table_title_header);

            if (type.equalsIgnoreCase("news")) {
                mTableTitle.setText(getString(R.string.last_news).toUpperCase());
            } else if (type.equalsIgnoreCase("events")) {
                mTableTitle.setText(getString(R.string.news).toUpperCase());
            } else if (type.equalsIgnoreCase("find_location")) {
                mTableTitle.setText(getString(R.string.find_location).toUpperCase());
            }
        }
    }

    /**
     * Builds the header row used by the lists and the gallery: the inflated table header, aligned
     * by CustomTableHeader, with colour, font and size from the location_home settings.
     */
    private View getListHeaderView(String type) {
        int marginTitleLeft = 0;
        String mAlignment = "";
        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home"))
            marginTitleLeft = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));

        LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        MarqueeTextView tableTitle = (MarqueeTextView) headerLayout.findViewById(R.id.table_title_header);

        if (Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment")) || IPConstants.getKeySafely("app_std_title_header_alignment") != null) {
            mAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
        }

        tableTitle.setPadding(marginTitleLeft, 5, 0, 5);

        // Left or empty alignment adds 13 px to the configured left padding; a margin setting of
        // 10 gives the title 23 px.
        if (mAlignment.trim().equalsIgnoreCase("left") || mAlignment.trim().equalsIgnoreCase("")) {
            marginTitleLeft += 13;
            tableTitle.setPadding(marginTitleLeft, 5, 0, 5);
        }

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams titleParamsTablet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        boolean isTablet = Utils.isTablet(getActivity());

        if (!isTablet)
            tableTitle.setLayoutParams(titleParams);
        else
            tableTitle.setLayoutParams(titleParamsTablet);

        LinearLayout headerLayout2 = CustomTableHeader.alignLocationHomeTableHeader(headerLayout, tableTitle);

        tableTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_header_font_android_location_home"))
            tableTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_header_font_android_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_header_size_location_home"))
            tableTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size_location_home")));

        // Height is forced to 40 dp only when the aligned layout already has params.
        ViewGroup.LayoutParams lparams = headerLayout2.getLayoutParams();
        int headerHeight = 40;
        if (lparams != null) {
            lparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerHeight, getResources().getDisplayMetrics());
            headerLayout2.setLayoutParams(lparams);
        }

        return headerLayout2;
    }

    /**
     * Prepares a list: context menu registration, a non-selectable header row, no dividers, no
     * scrolling cache and a transparent cache hint. Unless the full-width setting is "yes", it
     * gets a boxed background with rounded top corners. A null list is returned unchanged.
     */
    private ListView setListViewAppearance(ListView list, String type) {
        if (list != null) {
            try {
                list.setHeaderDividersEnabled(false);
                registerForContextMenu(list);
                // A header added with isSelectable false fires no item clicks; the item listeners
                // read each row's tag, so the position shift from the header does not affect them.
                list.addHeaderView(getListHeaderView(type), null, false);
                list.setDividerHeight(0);
                list.setScrollingCacheEnabled(false);
                list.setCacheColorHint(Color.TRANSPARENT);
                list.setSelector(R.drawable.list_selector);
                String full_width = IPConstants.getKeySafely("app_std_table_full_width_location_home");

                if (!full_width.equalsIgnoreCase("yes")) {
                    // Initialize the rowBoxes parameters
                    int border_color = Color.TRANSPARENT;
                    if (!IPConstants.getKeySafely("app_std_box_border_color_location_home").equalsIgnoreCase("clear")) {
                    	border_color =  ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color_location_home"));
                    }

                    int bg_table_color = Color.TRANSPARENT;
                    if (!IPConstants.getKeySafely("app_std_bg_table_color_location_home").equalsIgnoreCase("clear")) {
                        bg_table_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color_location_home"));
                    }

                    // A missing or non-numeric radius falls back to 0, giving square corners.
                    String templateSubCategory = IPConstants.getKeySafely("app_std_border_radius");
                    float radius = 0.0f;
                    try {
                        radius = Float.parseFloat(templateSubCategory);
                    } catch(Exception e) {

                    }
                    // The border is 2 wide, and only the top corners are rounded.
                    GradientDrawable bgShape = CustomGradientDrawable.getShapedDrawable(radius, bg_table_color, border_color, 2, "round_top");
                    list.setBackgroundDrawable(bgShape);
                    list.setFadingEdgeLength(0);
                } else {
                    list.setBackgroundColor(Color.TRANSPARENT);
                }
                list.setFadingEdgeLength(0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Reload entry point for other screens: re-reads "default_location_id", refreshes the card
     * labels from the matching cached row and restarts the chain, or shows cached data when
     * offline. Unlike the dismiss handler it keeps scanning after a match and does not log out.
     */
    public void onFakeRestart() {

        boolean haveNetConnection = haveNetConnection();
        if (haveNetConnection) {
            haveNet = true;
        } else {
            haveNet = false;
        }
        // The inherited genericLoad flag makes the news and events steps hide the offline body
        // when they receive data.
        genericLoad = true;
        ptrTriggered = false;
        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }
        if (loadingDialog != null) {
            showProgressDialog();
        }

        Cursor cursor = mDatabaseHelper.getLocations();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            default_location = mAppPreference.getString("default_location_id");
            if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                tvCity.setText(cursor.getString(cursor.getColumnIndex("city")));
            }
            cursor.moveToNext();
        }
        Utils.manageCursor(cursor);

        if (haveNet) {
            if(isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;
                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }
                mPullRefreshScrollView.setVisibility(View.GONE);
                if (loadingDialog != null) {
                    showProgressDialog();
                }
                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
        } else {
            offlineListView();
        }
    }

    /**
     * Null until the first onCreate, and once that instance is destroyed.
     */
    public static LocationsHomeActivity getLocationsHomeActivity() {
        return locationHomeActivity;
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData) {

    }

    @Override
    public int getRowLayout() {

        return 0;
    }

    @Override
    public void resetParams() {

    }

    @Override
    public void setVariablesForDataSets() {

    }

    /**
     * First link of the chain: fetches the location list from the getlocations URL, posts it to
     * the UI thread and stores it in app_locations; its UI step starts the news task.
     */
    private class LocationsRestAsyncTask extends AsyncTask {

        protected LocationsRestAsyncTask(boolean genericLoadStatus) {
            super(LocationsHomeActivity.this.getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);

            try {
                boolean haveConnection = haveNetConnection();
                if (haveConnection) {
                    // Parsed as "locations_home", so every location in the response is kept.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "locations_home");

                    if (mDataSet != null && mDataSet.size() > 0) {
                        // The UI step is only queued here; the database writes below continue on
                        // this thread, so onPrePostExecute may read app_locations before or after
                        // they finish.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPrePostExecute(mDataSet);
                            }
                        });
                    }
                    // save or update data into db
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "no");
                    // delete data from db
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgressDialog();
                            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            }

            return null;
        }

        /**
         * Replaces mLocationDataSet with the new rows; a null or empty list leaves the previous
         * rows in place.
         */
        private void onPrePreExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

            if (mDataSet != null && mDataSet.size() > 0) {
                try {

                    mLocationDataSet.clear();
                    mLocationDataSet.addAll(mDataSet);

                }

                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            onPrePreExecute(mDataSet);

            try {

                if (Utils.isEmpty(default_location)) {
                    Cursor cursor = mDatabaseHelper.getLocations();
                    cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            if (cursor.getString(cursor.getColumnIndex("default_location")).equals("1")) {
                                mAppPreference.putString("default_location_id", cursor.getString(cursor.getColumnIndex("uniqueid")));
                                default_location = cursor.getString(cursor.getColumnIndex("uniqueid"));

                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                String address = Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address")));
                                String city = cursor.getString(cursor.getColumnIndex("city"));
                                tvTitle.setText(name);
                                tvSubtitle.setText(address);
                                if (StringUtils.isNotEmpty(city)) {
                                    cityIcon.setIconByKey("icon_marker_location");
                                    tvCity.setText(WordUtils.capitalize(city));
                                    cityIcon.setVisibility(View.VISIBLE);
                                    tvCity.setVisibility(View.VISIBLE);
                                } else {
                                    cityIcon.setVisibility(View.INVISIBLE);
                                    tvCity.setVisibility(View.INVISIBLE);
                                }
                            }
                            cursor.moveToNext();
                        }
                        if (mDataSet == null && !haveNet) {
                            if (!genericLoadStatus) {
                                if (cursor.getCount() > 0) {
                                    showOfflineToast();
                                }
                            }
                        }
                        // A successful generic load with a connection removes the offline body.
                        if (genericLoadStatus && haveNet) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        cursor.close();
                } else {
                    displayLocationDetail();
                }
                // More than one cached location shows the change-club bar, fewer hides it; the
                // null checks cover internal links.
                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    if(changeClubLayout != null) {
                        changeClubLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(changeClubLayout !=null) {
                        changeClubLayout.setVisibility(View.GONE);
                    }
                }
                if (Utils.isEmpty(default_location) && (mDataSet == null && !haveNetConnection())) {
                    showOfflineToastForDefaultLocation();
                }
                if (newsTask != null) {
                    newsTask.cancel(true);
                }
                // Next link of the chain; the task is built from the inherited genericLoad flag,
                // not genericLoadStatus.
                newsTask = new NewsRestAsyncTask(genericLoad);
                newsTask.run(newsTask.setupRequest());
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            }
            // Cleared while news and events are still loading, so the popup can open from this
            // point on.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("getlocations");
        }
    }

    /**
     * Second link: fetches news for the default location, shows the first item, stores the
     * response in the news table and, on completion, starts the events task.
     */
    private class NewsRestAsyncTask extends AsyncTask {

        protected NewsRestAsyncTask(boolean genericLoadStatus) {
            super(LocationsHomeActivity.this.getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            // Uses the haveNet flag set earlier instead of checking the connection again; offline
            // it shows cached news on the UI thread.
            if (haveNet) {
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "news");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mDataSet != null && mDataSet.size() > 0) {
                            mListViewNews.setVisibility(View.GONE);
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                            // Only the first item is passed on, matching the one-item news limit
                            // in parseJSONs.
                            tempArray.add(mDataSet.get(0));
                            onPrePostExecute(tempArray);
                        } else
                            mListViewNews.setVisibility(View.GONE);
                    }
                });
                // save or update data into db
                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ", "no");
                // delete data from db
                mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineNewsListView();
                    }
                });
            }

            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            try {

                // With data, builds the news adapter with the current haveNet and GPS tracker and
                // sizes the list to its rows.
                if (mDataSet != null) {
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, mDataSet, false, haveNet, gps);
                    if (genericLoad)
                        offlineBody.setVisibility(View.GONE);
                    mListViewNews.setAdapter(mNewsArrayAdapter);
                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                }
                mListViewNews.setVisibility(View.GONE);
            }

            catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Events start here regardless of the news result, so the chain still reaches the gallery
         * step.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (eventAsyncTask != null) {
                eventAsyncTask.cancel(true);
            }
            eventAsyncTask = new EventsRestAsyncTask(genericLoad);
            eventAsyncTask.run(eventAsyncTask.setupRequest());
        }

        @Override
        public String setupRequest() {
            String localized = IPConstants.getKeySafely("app_std_home_sample_news_data_localized");

            // The localized request is built only when a default location exists and the setting
            // is "yes". Example at 15:42 with no distance flag: the suffix is
            // "&lat=0.0&lng=0.0&location_id=<id>&hour=15:42", because "HH" is a 24-hour clock.
            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localized) && localized.equalsIgnoreCase("yes")) {
                try {
                    double latitude = 0;
                    double longitude = 0;
                    // Coordinates are sent only when the intent extra has_distance is "yes";
                    // otherwise both stay 0.
                    if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))) {
                        if (getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                            latitude = gps.getLatitude();
                            longitude = gps.getLongitude();
                        }
                    }
                    Date date = new Date();
                    SimpleDateFormat sdfhour = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    String distance = "&lat=" + URLEncoder.encode("" + latitude, "UTF-8") + "&lng=" + URLEncoder.encode("" + longitude, "UTF-8");
                    String url = getBaseUrl("getnews") + distance + "&location_id=" + default_location;
                    url += "&hour=" + sdfhour.format(date);
                    return url;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            return getBaseUrl("getnews");
        }

    }

    /**
     * Last link: fetches up to two events, shows them, stores the response in app_events and, on
     * completion, builds the gallery and reveals the screen.
     */
    private class EventsRestAsyncTask extends AsyncTask {

        protected EventsRestAsyncTask(boolean genericLoadStatus) {
            super(LocationsHomeActivity.this.getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            try {
                boolean haveConnection = haveNetConnection();
                if (haveConnection) {
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "events");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mDataSet != null && mDataSet.size() > 0) {
                                mListViewEvent.setVisibility(View.VISIBLE);
                                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                                tempArray.add(mDataSet.get(0));
                                // A single event is passed on alone; the second is added only when
                                // present.
                                if (mDataSet.size() > 1) {
                                    tempArray.add(mDataSet.get(1));
                                }
                                onPrePostExecute(tempArray);
                            } else
                                mListViewEvent.setVisibility(View.GONE);
                        }
                    });
                    // save or update data into db
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "no");
                    // delete data from db
                    mDatabaseHelper.deleteData(mDeleteSet, "app_events");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offlineEventListView();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            try {

                if (mDataSet != null) {
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, mDataSet, false, haveNet, gps, "");
                    if (genericLoad)
                        offlineBody.setVisibility(View.GONE);

                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                }
                // The list is made visible even when mDataSet is null.
                mListViewEvent.setVisibility(View.VISIBLE);

            }

            catch (Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
        }

        /**
         * Online the gallery uses mLocationDataSet from the locations step; offline it reads the
         * cached rows. This is the only place that makes the scroll view visible again; it also
         * ends the refresh animation and hides the progress dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (haveNet) {
                setLocationGallery(mLocationDataSet);
            } else {
                Cursor cursor = mDatabaseHelper.getLocations();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    setLocationGallery(converter(cursor));
                }
                Utils.manageCursor(cursor);
            }
            mPullRefreshScrollView.setVisibility(View.VISIBLE);
            mPullRefreshScrollView.onRefreshComplete();
            hideProgressDialog();
        }

        @Override
        public String setupRequest() {
            // Read fresh on each request, so a settings change takes effect on the next load.
            String localized = IPConstants.getKeySafely("app_std_home_sample_events_data_localized");

            Date date = new Date();
            SimpleDateFormat sdfhour = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // The localized form adds today's date and location_id. Both forms send request_type
            // and the 24-hour "HH:mm" time.
            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localized) && localized.equalsIgnoreCase("yes")) {
                String url = getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&location_id=" + default_location;
                url += "&hour=" + sdfhour.format(date);
                return url;
            }

            return getBaseUrl("getevents") + "&request_type=" + request_type + "&hour=" + sdfhour.format(date);
        }

    }

    /**
     * Blanks the stored username and password entries, then resetSession removes them along with
     * the other session keys.
     */
    private void logoutFromInforYou() {

        if (mAppPreference != null) {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();
        }
    }

    /**
     * Removes five session keys and logs whether each removal succeeded.
     */
    private void resetSession() {
        if (mAppPreference != null) {
            boolean tokenremoved = mAppPreference.removeString("auth_success");
            boolean usernameremoved = mAppPreference.removeString("inforu_username");
            boolean passwordremoved = mAppPreference.removeString("inforu_passwrod");
            boolean loginstatusremoved = mAppPreference.removeString("in4u_login_status");
            boolean customeridremoved = mAppPreference.removeString("customerid");

            Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
            Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
            Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
            Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
            Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
        }
    }

    /**
     * Sends the logout request and clears the stored session data only when the JSON response has
     * "code" 200.
     */
    private class LogoutTask extends AsyncTask {

        public LogoutTask(Context c, boolean cacheable) {
            super(c, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog with the sending text appears only while the activity context is
            // set.
            if (LocationsHomeActivity.this.mContext != null) {
                showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.data_sending_text));
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            final String requestLogoutUrl = urls[0];
            String strLogout = queryRESTurl(BaseAppActivity.activity, requestLogoutUrl, offlineBody, loadingDialog);
            int resultCode = 0;
            Logger.onChannel(Channel.DEBUG, "# LOGOUT RESPONSE : " + strLogout);
            try {
                // A response that is not a JSON object throws JSONException, which is printed, and
                // the session stays as it was.
                JSONObject jsonObjReport = new JSONObject(strLogout);

                Iterator<String> itKeys = jsonObjReport.keys();
                while (itKeys.hasNext()) {
                    String key = itKeys.next();
                    if (key.equalsIgnoreCase("code")) {
                        // optInt gives 0 when "code" cannot be read as a number, and any value
                        // other than 200 leaves the session untouched.
                        resultCode = jsonObjReport.optInt(key);
                    }
                    if (key.equalsIgnoreCase("message")) {
                        String message = jsonObjReport.optString(key);
                    }
                }
                Logger.onChannel(Channel.DEBUG, "# CODE: " + resultCode);
                if (resultCode == 200) {
                    logoutFromInforYou();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        @Override
        public String setupRequest() {
            return getBaseUrl("authin4u");
        }

    }

    /**
     * Cancels every task this screen may have started, then clears the static handle only if it
     * still points here, since a newer instance may already have replaced it.
     */
    @Override
    protected void onDestroy() {
        if (locationsTask != null) {
            locationsTask.cancel(true);
        }
        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
        }
        if (newsTask != null) {
            newsTask.cancel(true);
        }
        if (loadHeaderImage != null) {
            loadHeaderImage.cancel(true);
        }
        if (taskLogout != null) {
            taskLogout.cancel(true);
        }
        if (locationHomeActivity == this) {
            locationHomeActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Starts a fresh logout task, cancelling any previous one; without a connection it shows the
     * Wi-Fi alert box instead and nothing is cleared.
     */
    private void executeInforyouLogout() {
        Logger.onChannel(Channel.DEBUG, "# EXECUTING INFORYOU LOGOUT.");
        if (haveNetConnection()) {
            if (taskLogout != null) {
                taskLogout.cancel(true);
            }
            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("http://api.vendor.example/auth/doin4ulogout.php?");
        } else {
            showAlertBoxForWIFI();
        }
    }

    /**
     * Renders every adapter item directly into a LinearLayout: each row is inflated from
     * events_list_row2, bound by the adapter's getView and given the news-detail click handler. A
     * null or empty data set returns before the old children are removed.
     */
    private void addViewsToLayout(LinearLayout layout, CustomArrayAdapter arrayAdapter) {
        if (layout == null || arrayAdapter == null || arrayAdapter.getmDataSet() == null || arrayAdapter.getmDataSet().size() == 0) {
            return;
        }
        layout.removeAllViews();

        for (int i = 0; i < arrayAdapter.getmDataSet().size(); i++) {
            View convertView = LayoutInflater.from(this).inflate(R.layout.events_list_row2, layout, false);
            convertView = arrayAdapter.getView(i, convertView, layout);
            assignClickEventToView(convertView);
            layout.addView(convertView);
        }
    }

    /**
     * Rows open the news detail the same way the news list does; a row without an R.id.uniqueid
     * tag ignores taps.
     */
    private void assignClickEventToView(View rowView) {
        if (rowView == null) {
            return;
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String uniqueId = (String) v.getTag(R.id.uniqueid);

                    if (StringUtils.isNotEmpty(uniqueId)) {
                        Intent notificationDetail = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                        notificationDetail.putExtra("uniqueid", uniqueId);
                        notificationDetail.putExtra("adMap", adMap);
                        notificationDetail.putExtra("from", "locations_home");
                        notificationDetail.putExtra("isChild", true);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, notificationDetail);

                        if (adBools[2]) {
                            if (mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sizes a list to show all its rows without scrolling inside the outer scroll view: rows times
     * 70 dp plus a 40 dp header. Example: two rows at density 3.0 give 2 × 210 + 120 = 540 px. The
     * new LinearLayout params replace any earlier ones.
     */
    private void setListViewHeight(final ListView listView, final CustomArrayAdapter adapter) {
        if (listView == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        if (adapter.getmDataSet() == null) {
            return;
        }
        // Density converts dp to pixels; the int casts drop fractions, so density 1.5 gives 105 px
        // rows.
        int itemDimension = (int) (70 * (getResources().getDisplayMetrics().density));
        int headerDimension = (int) (40 * (getResources().getDisplayMetrics().density));
        int listHeight = adapter.getmDataSet().size() * itemDimension;
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight + headerDimension));
    }
}
