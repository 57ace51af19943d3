/*
 * Shows a pull-to-refresh list of events in a fragment, fed from a REST endpoint, from rows passed
 * in as the "data_source" argument, or from the local SQLite cache. The two factories store the
 * arguments; onCreateView reads them, builds the styled header, footer spinner and list from app
 * settings, wires scroll paging and item clicks, then starts the first load. EventsRestAsyncTask
 * builds the URL in setupRequest, fetches it in doInBackground and parses it through parseJSON,
 * which also fills the ad map, next-page URL and deletion set. Rows reach onPrePostExecute on the
 * UI thread for display while the worker thread writes them to the cache. The inherited
 * isDataLoading flag keeps loads from overlapping and is cleared when results are applied or a
 * load fails.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The section-related hooks near the end of the class return null or 0 or do nothing, so rows are
 * shown without section headers; the ad callbacks drive the banner container below the list.
 */
public class  EventsListFragment extends GenericFragment implements  IList, ISectionedList, AdListener {


    /**
     * This flag is static, so every instance shares it. Outside onCreateView it may hold the mode
     * set by the most recent newInstance or newSingleInstance call.
     * onCreateView sets it from this instance's arguments, then reads it to choose between the tab
     * path and the data_source path.
     */
    private static boolean hasTabData = false;
    /**
     * Read from the tab map's "request_type" entry and otherwise left empty; it is appended to
     * every events URL and passed on to the detail screen.
     */
    private String request_type = "";
    private EventsArrayAdapter mEventsArrayAdapter;
    /**
     * Tab description from the "tabMap" argument; offlineListView passes it to getStepWiseEvents,
     * and the offline branch of doInBackground uses its size to choose offlineListView over
     * offlineListView2.
     */
    private ConcurrentHashMap<String, String> mTabMap = new ConcurrentHashMap<String, String>();
    private GPSTracker gps;
    /**
     * Task for the next page started by scrolling; the previous one is cancelled before a new one
     * starts, and onDestroy cancels it.
     */
    private EventsRestAsyncTask loadMoreTask;
    /**
     * Task for the first page or a pull refresh; the initial load and doRequest cancel the
     * previous one before replacing it.
     */
    private EventsRestAsyncTask eventAsyncTask;
    private int position = 0;
    /**
     * Category filter; the all-categories label is rewritten to "" before the cache is queried or
     * the URL is built, so an empty value means no filter.
     */
    private String mCategory = "";
    private String mPageTitle = "";
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private TextView mPBarTextView;
    private LayoutInflater mInflater;
    /**
     * Sent URL-encoded as the category parameter; setupRequest clears it when it equals the
     * all-categories string, so the server gets an empty category.
     */
    private String category_name;
    private LinearLayout tableFooter;
    private TextView tvFooterDate;
    /**
     * Capitalized all-categories label; a data_source instance whose category equals it shows the
     * passed rows directly instead of querying the cache.
     */
    private String seeAll = "";
    private int row;
    /**
     * Rows shown without a fetch: a copy of the data_source argument, and after an offline run of
     * doInBackground, all cached events read through getEvents.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSource = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    /**
     * The list as deserialized from the arguments; onCreateView copies each of its maps into
     * mDataSource.
     */
    private ArrayList<HashMap<String, String>> mSafeDataSource = new ArrayList<HashMap<String,String>>();
    /**
     * True only when the activity intent's "has_distance" extra equals "yes" in any case; it is
     * passed to every adapter built here.
     */
    private boolean wantGPS;
    private int tintColor;
    private int sepColor;


    public EventsListFragment(){

    }

    /**
     * Builds a tab-backed fragment whose first load is a network request typed by the map's
     * "request_type" entry. mPageTitle must be non-null because toString is called on it.
     */
    public static EventsListFragment newInstance(ConcurrentHashMap<String, String> mapEvent, int position, String mCategory, CharSequence mPageTitle, String category_name) {
        EventsListFragment eventsListFragment = new EventsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("category", mCategory);
        bundle.putString("category_name", category_name);
        bundle.putString("page_title", mPageTitle.toString());
        bundle.putSerializable("tabMap", mapEvent);
        hasTabData = true;
        eventsListFragment.setArguments(bundle);
        return eventsListFragment;
    }

    /**
     * Builds a fragment for a ready list of rows. mPageTitle is stored only as category_name; with
     * no "page_title" or "position" written, onCreateView reads null for the page title.
     */
    public static EventsListFragment newSingleInstance(ArrayList<HashMap<String, String>> data, String mCategory, String mPageTitle) {
        EventsListFragment eventsListFragment = new EventsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", mCategory);
        bundle.putString("category_name", mPageTitle);
        bundle.putSerializable("data_source", data);
        // This also resets the shared flag; onCreateView sets it again from each instance's
        // arguments.
        hasTabData = false;
        eventsListFragment.setArguments(bundle);
        return eventsListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for posting to the UI thread, reading the intent, creating the GPS tracker and
        // building the ad manager; onCreateView relies on it being set here first.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }

    }

    /**
     * Builds the screen in order: arguments, network and GPS state, background, header, list
     * styling, footer spinner, scroll paging, item clicks, the first data source, then doRequest.
     * With a network and tab data the first load starts inside this method and the closing
     * doRequest call cancels and restarts it; data_source instances also get a request, with an
     * empty request_type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        mInflater = inflater;
        // Arguments must be present (both factories set them); this read comes before the null
        // check further down.
        category_name = getArguments().getString("category_name");
        final View view = mInflater.inflate(R.layout.events_view_layout2, container, false);

        LinearLayout lBodyContainer = (LinearLayout) view.findViewById(R.id.events_body_container);
        LinearLayout llHeaderContainer = (LinearLayout) view.findViewById(R.id.events_header_container);
        // The layout's header container stays hidden; the title header is inflated separately and
        // added to the list as a header row instead.
        llHeaderContainer.setVisibility(View.GONE);
        seeAll = WordUtils.capitalize(mContext.getApplicationContext().getResources().getString(R.string.all_categories));
        tintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));


        Bundle data = getArguments();
        if (data != null) {
            mCategory = data.getString("category");
            mPageTitle = data.getString("page_title");

            // Taken from this instance's own arguments, so a factory call made for another
            // instance since creation does not change which path this view takes.
            hasTabData = data.containsKey("tabMap");
            if (hasTabData) {
                this.position = data.getInt("position");
                // A null map leaves the empty default, and request_type then stays "".
                if (data.getSerializable("tabMap") != null) {
                    mTabMap = (ConcurrentHashMap<String, String>) data.getSerializable("tabMap");
                }
                if (mTabMap.containsKey("request_type") && mTabMap.get("request_type") != null) {
                    request_type = mTabMap.get("request_type");
                }
            } else {
                this.position = 0;
                // Each HashMap is copied into a ConcurrentHashMap so every data set and adapter
                // uses the concurrent type. ConcurrentHashMap rejects null keys and values, so a
                // row holding a null throws during this copy.
                if (data.getSerializable("data_source") != null) {
                    mSafeDataSource = (ArrayList<HashMap<String, String>>) data.getSerializable("data_source");
                    for (HashMap<String, String> pole : mSafeDataSource) {
                        ConcurrentHashMap<String, String> tModel = new ConcurrentHashMap<String, String>();
                        for (Map.Entry<String, String> tEntry : pole.entrySet()) {
                            tModel.put(tEntry.getKey(), tEntry.getValue());
                        }
                        mDataSource.add(tModel);
                    }
                }
            }
        }

        mDatabaseHelper = SQLiteHelper.getInstance(mContext);
        row = getRowLayout();


        // Network state is sampled once here; doRequest and the scroll listener sample it again
        // before each load.
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }


        intent = mActivity.getIntent();

        // Any of the three checks failing leaves wantGPS at its default false.
        if (intent.hasExtra("has_distance")
                && Utils.isNotEmpty(intent.getStringExtra("has_distance"))
                && intent.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
            wantGPS = true;
        }

        // The tracker is created in every case because setupRequest reads coordinates from it
        // whenever "has_distance" is non-empty; canGetLocation is called only when distance is
        // wanted.
        gps = new GPSTracker(mActivity);
        if (wantGPS) {
            gps.canGetLocation();
        }

        /**
         * --------------------------------------- BACKGROUND DRAWING
         * ----------------------------------------
         */

        Boolean bgImageSet = false;
        MemCacheableImageView mBGImageView = (MemCacheableImageView) view
                .findViewById(R.id.background_container);
        // The events background is tried first, then the booking activities one; if neither key
        // exists or loadImage returns false, main_bg is loaded instead.
        if (IPConstants.app_settings
                .containsKey("app_custom_events_bg")) {
            bgImageSet = mBGImageView.loadImage(
                    IPConstants
                            .getKeySafely("app_custom_events_bg"),
                    true, null);
        } else if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
            bgImageSet = mBGImageView.loadImage(
                    IPConstants
                            .getKeySafely("app_custom_booking_activities_bg"),
                    true, null);
        }

        if (!bgImageSet) {
            mBGImageView.loadImage(
                    IPConstants.getKeySafely("main_bg"),
                    true, null);
        }
        mBGImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        /**
         * ---------------------------------------- HEADER TITLE STYLE
         * ------------------------------------
         */
        int leftPadding = 0;
        // A non-numeric margin makes parseInt throw, and this method does not catch it.
        if (IPConstants.app_settings
                .containsKey("app_std_table_header_left_margin")) {
            leftPadding = Integer
                    .parseInt(IPConstants
                            .getKeySafely("app_std_table_header_left_margin"));
        }
        LinearLayout table_std_header = (LinearLayout) mInflater.inflate(
                R.layout.cc_table_header, null);

        MarqueeTextView mMarqueeTextView = (MarqueeTextView) table_std_header
                .findViewById(R.id.table_title_header);
        String alignment = "";
        if (!Utils
                .isEmpty(IPConstants
                        .getKeySafely("app_std_title_header_alignment")))
            alignment = IPConstants
                    .getKeySafely("app_std_title_header_alignment");
        mMarqueeTextView.setPadding(leftPadding, 0, 0, 0);
        // Left or unset alignment adds 13 pixels to the configured margin, so a margin of 5 gives
        // padding 18; any other alignment keeps the plain margin set just above.
        if (alignment.trim().equalsIgnoreCase("left")
                || alignment.trim().equalsIgnoreCase(""))
            mMarqueeTextView.setPadding(leftPadding + 13, 0, 0, 0);

        LinearLayout table_header = CustomTableHeader.alignTableHeader(
                table_std_header, mMarqueeTextView);

        mMarqueeTextView.setTextColor(ColorParser
                .parseColor(IPConstants
                        .getKeySafely("app_std_title_header_color")));

        // Uppercasing applies only when the key exists and equals "yes" in any case.
        if (IPConstants.app_settings
                .containsKey("app_std_title_header_uppercase")
                && IPConstants
                .getKeySafely("app_std_title_header_uppercase")
                .equalsIgnoreCase("yes")) {
            mMarqueeTextView.setText(IPConstants
                    .getKeySafely("app_std_events_view_title")
                    .toUpperCase());
        } else {
            mMarqueeTextView.setText(IPConstants
                    .getKeySafely("app_std_events_view_title"));
        }
        if (IPConstants.app_settings
                .containsKey("app_std_title_header_font_android")) {
            FontManager fm = FontManager.getInstance(mContext);
            mMarqueeTextView
                    .setTypeface(fm
                            .getFont(IPConstants
                                    .getKeySafely("app_std_title_header_font_android")));
        }
        if (IPConstants.app_settings
                .containsKey("app_std_title_header_size")) {
            mMarqueeTextView
                    .setTextSize(Float
                            .valueOf(IPConstants
                                    .getKeySafely("app_std_title_header_size"))
                            .floatValue());
        }

        // Titles from the intent override the configured one; title_header is applied last, so it
        // wins when both it and leaf_name are set.
        if(Utils.isNotEmpty(intent.getStringExtra("leaf_name"))){
            mMarqueeTextView.setText(intent.getStringExtra("leaf_name"));
        }
        if (Utils.isNotEmpty(intent.getStringExtra("title_header"))) {
            mMarqueeTextView.setText(intent
                    .getStringExtra("title_header"));
        }
        /**
         * START CONFIGURING LISTVIEW
         */
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

        // Each pull stamps the current date and time as the last-updated label and reloads through
        // doRequest, which discards a running first-page task.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                doRequest();
            }
        });

        // Header and footer rows are added here, before any load path sets an adapter; the header
        // is not selectable (isSelectable false) and scrolls with the rows.
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setHeaderDividersEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.addHeaderView(table_header, null, false);

        if (IPConstants.app_settings.containsKey("app_has_header")
                && IPConstants.getKeySafely("app_has_header")
                .equalsIgnoreCase("yes")) {
            if (IPConstants.app_settings
                    .containsKey("app_has_custom_header")
                    && IPConstants
                    .getKeySafely("app_has_custom_header")
                    .equalsIgnoreCase("yes")) {
                CustomTableHeader.setBackGroundOfTableHeader(mActivity, table_header, "events");
            } else {
                CustomTableHeader.setBackGroundOfTableHeader(mActivity, table_header, null);
            }
        } else {
            // Without an app header the header row is hidden and removed; a failed removal is
            // ignored because the row is already hidden.
            table_header.setVisibility(View.GONE);
            try {
                mListView.removeHeaderView(table_header);
            } catch (Exception e) {
            }
        }


        registerForContextMenu(mListView);
        // Row spacing becomes the divider height in pixels, default 1; the divider stays
        // transparent unless a separator color other than "clear" is configured.
        int row_space = 1;
        if (IPConstants.app_settings
                .containsKey("app_std_table_row_space")) {
            row_space = Integer
                    .parseInt(IPConstants
                            .getKeySafely("app_std_table_row_space"));
        }
        if (IPConstants.app_settings
                .containsKey("app_std_table_row_separator_color")) {
            if (IPConstants
                    .getKeySafely("app_std_table_row_separator_color")
                    .equalsIgnoreCase("clear")) {
                ColorDrawable divider = new ColorDrawable(0x00000000);
                mListView.setDivider(divider);
            } else {
                ColorDrawable divider = new ColorDrawable(
                        ColorParser
                                .parseColor(IPConstants
                                        .getKeySafely("app_std_table_row_separator_color")));
                mListView.setDivider(divider);
            }
        } else {
            ColorDrawable divider = new ColorDrawable(0x00000000);
            mListView.setDivider(divider);
        }
        mListView.setDividerHeight(row_space);

        // With spacing above 1 the list is nudged down by that many pixels.
        if (row_space > 1) {
            mListView.scrollBy(0, row_space);
        }
        // Fills the parent but sits above the ad container adsdkContent, so a shown banner does
        // not cover rows.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
        // Full-width tables touch the edges; other tables get a 10-pixel margin and a small inner
        // padding.
        if (IPConstants
                .getKeySafely("app_std_table_full_width")
                .equalsIgnoreCase("yes")) {
            lp.setMargins(0, 0, 0, 0);
            mPullRefreshListView.setPadding(0, 0, 0, 0);
        } else {
            lp.setMargins(10, 10, 10, 10);
            mPullRefreshListView.setPadding(1, 1, 1, 5);
        }

        mPullRefreshListView.setLayoutParams(lp);

        // Non-full-width tables get a shaped box; border and fill fall back to transparent when
        // set to "clear", and an unparsable radius leaves 0. The shape is drawn with a border
        // width of 2 and the "round_top" style.
        if (!IPConstants.getKeySafely("app_std_table_full_width")
                .equalsIgnoreCase("yes")) {
            int stdBorderColor = Color.TRANSPARENT;
            if (!IPConstants.getKeySafely("app_std_box_border_color")
                    .equalsIgnoreCase("clear")) {
                stdBorderColor = ColorParser
                        .parseColor(IPConstants
                                .getKeySafely("app_std_box_border_color"));
            }
            int stdFillColor = Color.TRANSPARENT;
            if (!IPConstants.getKeySafely("app_std_bg_table_color")
                    .equalsIgnoreCase("clear")) {
                stdFillColor = ColorParser
                        .parseColor(IPConstants
                                .getKeySafely("app_std_bg_table_color"));
            }
            String radius_txt = IPConstants
                    .getKeySafely("app_std_border_radius");
            float stdRadius = 0;
            try {
                stdRadius = Float.parseFloat(radius_txt);
            } catch (Exception e) {
            }
            GradientDrawable gd = CustomGradientDrawable
                    .getShapedDrawable(stdRadius, stdFillColor,
                            stdBorderColor, 2, "round_top");
            mListView.setBackgroundDrawable(gd);
        } else {
            mListView.setBackgroundColor(Color.TRANSPARENT);
        }



        // Error view passed to handleExceptions by handleErrorInFragment; hidden until an error is
        // reported.
        offlineBody = (ErrorView) view.findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);
        Button btnRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);

        Animation aninRotation = CustomProgressBar.getAnimation();

        // The footer holds the spinner, status text and update date shown while a further page
        // loads; the spinner's rotation is started once, further down, and the rest of the class
        // only toggles the footer's visibility.
        tableFooter = (LinearLayout) mInflater.inflate(R.layout.cc_table_footer, null);
        tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);
        ImageView pBar_image = (ImageView) tableFooter.findViewById(R.id.pBar_image);
        CustomProgressBar.getPBarScalingFactor("footer");
        if (pBar_image != null) {
            pBar_image.setImageResource(R.drawable.default_ptr_rotate);
        }

        mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
        if (mPBarTextView != null)
            mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, mContext);

        tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);

        // The date view is hidden only when the key is missing; if the key exists but is not
        // exactly "yes" (case-sensitive), the date keeps its layout default.
        if (IPConstants.app_settings.containsKey(
                "app_std_progressbar_date_visibility")) {
            if (IPConstants.getKeySafely(
                    "app_std_progressbar_date_visibility").equals(
                    "yes")) {
                tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, mContext);
            }
        } else {
            tvFooterDate.setVisibility(View.GONE);
        }
        tableFooter.setGravity(Gravity.CENTER);

        mListView.addFooterView(tableFooter, null, false);

        if (pBar_image != null && aninRotation != null) {
            pBar_image.startAnimation(aninRotation);

        }
        mListView.setSelector(R.drawable.list_selector);
        // Requests the next page when the user scrolls toward the end: with 12 items counting
        // header and footer and 5 visible from index 7, 7+1+5 = 13 > 12 triggers a load, while
        // from index 6, 12 > 12 does not. A load starts only while a scroll is in progress (state
        // not idle) and no other load is running.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // When every item fits on screen there is nothing more to scroll, so the footer is
                // hidden.
                if (visibleItemCount == totalItemCount) {
                    tableFooter.setVisibility(View.INVISIBLE);
                }

                boolean loadMore = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;
                if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    // Clearing genericLoad makes onPrePostExecute append the new rows to the
                    // current adapter instead of rebuilding it.
                    genericLoad = false;
                    try {
                        // The outer loadMore field, set by parseJSON from the last response,
                        // decides whether paging is allowed at all.
                        if (EventsListFragment.this.loadMore && haveNetConnection()) {
                            haveNet = true;
                            try {
                                Calendar calendar = Calendar.getInstance(getActivity().getResources().getConfiguration().locale);
                                String todaysDate = TimeDateUtils.formatWithLocale2(calendar.getTime());

                                tvFooterDate.setText(todaysDate);
                                // "EOF" from the server marks the last page, as does an empty URL.
                                if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                    // Set before the task starts so later scroll events in the
                                    // same gesture do not launch a second request.
                                    EventsListFragment.this.isDataLoading = true;
                                    // Appends with "&", so the server's next URL is expected to
                                    // carry a query string already; today's date and the request
                                    // type are added to each page request.
                                    String newURL = nextDataUrl + "&request_type=" + request_type
                                            + "&date=" + TimeDateUtils.getDateToday();

                                    if (loadMoreTask != null) loadMoreTask.cancel(true);
                                    loadMoreTask = new EventsRestAsyncTask(request_type, false);
                                    loadMoreTask.run(newURL);
                                }
                                // Shown whenever paging is allowed and the network is up, even
                                // when no task was started because the next URL was empty or EOF.
                                tableFooter.setVisibility(View.VISIBLE);
                            } catch (RejectedExecutionException ree) {
                                EventsListFragment.this.isDataLoading = false;
                                tableFooter.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                EventsListFragment.this.isDataLoading = false;
                                tableFooter.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            haveNet = false;
                            tableFooter.setVisibility(View.INVISIBLE);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        tableFooter.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Stored so onScroll can ignore scroll callbacks that arrive while the list is idle,
            // such as those fired after an adapter change.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }
        });



        // Opens the detail controller for the tapped row's uniqueid view tag; rows without a tag
        // do nothing. The controller, context and legacy arguments are looked up in the current
        // intent, then in the parsed controller_args JSON, then in saved preferences, and whatever
        // is found is copied into the new intent and saved back.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                NumberUtils.safeLongToInt(id);

                try {
                    // The tag is read from the row view under R.id.uniqueid; header and footer
                    // rows carry none and fall through.
                    String uniqueid = (String) view.getTag(R.id.uniqueid);
                    if (StringUtils.isNotEmpty(uniqueid)) {
                        Intent intentx = new Intent(mContext,
                                Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
                        intentx.putExtra("uniqueid", uniqueid);
                        intentx.putExtra("request_type", request_type);
                        intentx.putExtra("adMap", adMap);
                        intentx.putExtra("isChild", true);

                        Object controller = null;
                        Object context_args  = null;
                        Object legacy = null;

                        try{
                            controller = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                            context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                            legacy = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller!=null?controller.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args!=null?context_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy!=null?legacy.toString():"<null>"));
                        }catch(Exception e){
                            e.printStackTrace();
                        }


                        try{
                            // When controller_args exists, its text is parsed as JSON and its
                            // context_args and legacy_args entries replace the intent values. A
                            // missing entry yields null, which falls through to the preference
                            // lookup; a parse failure leaves bundle null, the get calls throw and
                            // are caught, and the intent values stay.
                            if( controller != null ) {
                                LinkedTreeMap<String, Object> bundle = null;
                                try {
                                    bundle = (LinkedTreeMap<String, Object>) JSONParser.getInstance().
                                            parse(controller.toString(), LinkedTreeMap.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    context_args = bundle.get("context_args");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    legacy = bundle.get("legacy_args");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller!=null?controller.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args!=null?context_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy!=null?legacy.toString():"<null>"));
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        // Preferences fill any value still missing, so arguments saved by an
                        // earlier click are reused when the intent lacks them.
                        if(controller==null){
                            controller = AppPreference.getInstance(getActivity()).getString("controller_args");
                        }
                        if(context_args==null){
                            context_args = AppPreference.getInstance(getActivity()).getString("context_args");
                        }
                        if(legacy==null){
                            legacy = AppPreference.getInstance(getActivity()).getString("legacy_args");
                        }

                        // Each value found is both copied into the detail intent and written to
                        // preferences for later screens.
                        if( controller != null ) {
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : "+controller.toString());
                            Utils.copyBundleValue("controller_args", controller.toString(), intentx);
                            AppPreference.getInstance(getActivity()).putString("controller_args", controller.toString());
                        }
                        if( context_args != null ) {
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : "+context_args.toString());
                            Utils.copyBundleValue("context_args", context_args.toString(), intentx);
                            AppPreference.getInstance(getActivity()).putString("context_args", context_args.toString());
                        }
                        if( legacy != null ) {
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : "+legacy.toString());
                            Utils.copyBundleValue("legacy_args", legacy.toString(), intentx);
                            AppPreference.getInstance(getActivity()).putString("legacy_args", legacy.toString());
                        }


                        startActivity(intentx);
                        // After the launch, the manager is asked to request and show an ad when
                        // the third flag derived from the response's ad settings is set.
                        if (adBools[2] && mManager!=null) mManager.requestAdAndShow(2000);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        // Hidden until one of the load paths below makes it visible.
        mListView.setVisibility(View.GONE);

        // INIT VIEW DATA
        if (haveNetConnection()) {
            // A tab instance starts its first request at once; isDataLoading is set before the
            // task starts so scroll paging waits for it.
            if (hasTabData) {
                haveNet = true;
                genericLoad = true;
                if (genericLoad && !isDataLoading) {
                    if (eventAsyncTask != null) {
                        eventAsyncTask.cancel(true);
                        eventAsyncTask = null;
                    }
                    isDataLoading = true;
                    eventAsyncTask = new EventsRestAsyncTask(request_type, false);
                    eventAsyncTask.run(eventAsyncTask.setupRequest());
                }
            } else {
                // A data_source instance whose category is the all-categories label shows the
                // passed rows and records them in mOnlineDataSet; any other category, or none,
                // reads filtered rows from the cache.
                if (Utils.isNotEmpty(mCategory)) {
                    if (mCategory.equalsIgnoreCase(seeAll) ) {
                        populateListView(mDataSource);
                        for (ConcurrentHashMap<String, String> tMap : mDataSource) {
                            mOnlineDataSet.add(tMap);
                        }
                    } else {
                        offlineListView2();
                    }
                } else {
                    offlineListView2();
                }
            }
        } else {
            haveNet = false;
            // Offline, the cache is read here only when mDataSource is empty; otherwise display is
            // left to the doRequest call below, whose offline path replaces mDataSource with all
            // cached events.
            if(mDataSource==null || mDataSource.size()<=0){
                if (hasTabData) {
                    offlineListView();
                } else {
                    offlineListView2();
                }
            }
        }


        // The ad container must be found before doRequest, since setAd shows it once results
        // arrive.
        adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);
        this.doRequest();

        return view;
    }

    /**
     * Starts a fresh first-page load: genericLoad true makes onPrePostExecute rebuild the adapter,
     * the previous first-page task is cancelled, and network state is resampled so doInBackground
     * chooses between fetch and cache. ptrTriggered marks the load for the offline toast until
     * parseJSON finds another page.
     */
    private void doRequest() {
        this.genericLoad = true;
        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
            eventAsyncTask = null;
        }
        hideProgressDialog();
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }
        removePushExtras();
        ptrTriggered=true;
        isDataLoading = true;
        eventAsyncTask = new EventsRestAsyncTask(request_type, false);
        eventAsyncTask.run(eventAsyncTask.setupRequest());
    }

    /**
     * Shows cached events for a tab through getStepWiseEvents with the tab map and category, the
     * all-categories label mapped to "". A non-empty cursor replaces the adapter with converted
     * rows, an empty one hides the list and reports "noevents", and any exception reports "nonet".
     * A null cursor only ends the refresh.
     */
    @Override
    public void offlineListView() {
        try {
            hideProgressDialog();
            mPullRefreshListView.onRefreshComplete();

            if (mCategory.equalsIgnoreCase(getString(R.string.all_categories))) {
                mCategory = "";
            }
            Cursor cursor = mDatabaseHelper.getStepWiseEvents(mTabMap, mCategory);

            if(cursor!=null){

                if (cursor.getCount() > 0) {
                    if (mEventsArrayAdapter != null) {
                        mEventsArrayAdapter.clear();
                        mEventsArrayAdapter = null;
                    }
                    mOfflineDataSet = converter(cursor);
                    mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, mOfflineDataSet, wantGPS, haveNet, gps, mPageTitle);
                    mListView.setAdapter(mEventsArrayAdapter);

                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.GONE);
                    handleErrorInFragment("noevents");
                }


                Utils.manageCursor(cursor);

            }

        } catch (Exception e) {
            e.printStackTrace();
            handleErrorInFragment("nonet");
        }
    }
    /**
     * Shows cached events filtered by mCategory through getFilteredEvents, with haveNet forced
     * false for the adapter. A null mCategory leaves the cursor null, so getCount throws and the
     * catch reports "noevents". mOfflineDataSet and the adapter each get the result of their own
     * converter call.
     */
    public void offlineListView2() {
        haveNet = false;
        Cursor cursor2 = null;
        try {
            if (mCategory != null) {
                if (mCategory.equalsIgnoreCase(getString(R.string.all_categories))) {
                    mCategory = "";
                }
                cursor2 = mDatabaseHelper.getFilteredEvents(mCategory);
            }
            if (cursor2.getCount() > 0) {
                mOfflineDataSet = converter(cursor2);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> adapterSet = converter(cursor2);
                mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, adapterSet, wantGPS, haveNet, gps, mPageTitle);
                // set the adapter
                mListView.setAdapter(mEventsArrayAdapter);
                // The footer is dropped only when it is GONE and paging is off; this class itself
                // only ever sets it VISIBLE or INVISIBLE.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                    }
                }
                mListView.setVisibility(View.VISIBLE);
                // The offline toast appears only for loads started by doRequest, because
                // ptrTriggered is set there and cleared by parseJSON when another page exists.
                if (ptrTriggered) {
                    showOfflineToast();
                }
            } else {
                mListView.setVisibility(View.GONE);
                handleErrorInFragment("noevents");
            }
        } catch (Exception e) {
            mListView.setVisibility(View.GONE);
            handleErrorInFragment("noevents");
            e.printStackTrace();
        }
        Utils.manageCursor(cursor2);
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Shows the given rows directly, with haveNet forced false for the adapter and the same list
     * object handed to it. A null list does nothing, not even ending the refresh; an empty one
     * hides the list and reports "noevents".
     */
    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredDataSet) {
        haveNet = false;
        if (filteredDataSet != null) {
            try {
                if (filteredDataSet.size() > 0) {
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> adapterSet = filteredDataSet;
                    mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, adapterSet, wantGPS, haveNet, gps, mPageTitle);
                    mListView.setAdapter(mEventsArrayAdapter);
                    if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                        try {
                            mListView.removeFooterView(tableFooter);
                        } catch (Exception e) {
                        }
                    }
                    mListView.setVisibility(View.VISIBLE);
                    if (ptrTriggered) {
                        showOfflineToast();
                    }
                } else {
                    mListView.setVisibility(View.GONE);
                    handleErrorInFragment("noevents");
                }
                hideProgressDialog();
                mPullRefreshListView.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
                mListView.setVisibility(View.GONE);
                handleErrorInFragment("noevents");
            }
        }
    }

    /**
     * Row layout for every adapter built here; onCreateView caches it in row.
     */
    @Override
    public int getRowLayout() {
        return R.layout.events_list_row2;
    }

    @Override
    public int getDeviceWidth() {
        return mActivity.getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public int getDeviceHeight() {
        return mActivity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Scales the logo to a width of deviceWidth/2.15 while keeping its aspect ratio: on a
     * 1080-pixel display the width is round(502.33) = 502, and a 200x100 drawable gets height
     * round(100 × 502.33 / 200) = 251. The drawable needs a positive minimum width for the ratio
     * to be finite.
     */
    @Override
    public void scaleLogo(ImageView logoView, Drawable drawable) {

        int width = drawable.getMinimumWidth();
        int height = drawable.getMinimumHeight();

        float effectiveWidth = (float) (((double)getDeviceWidth())/2.15);
        int newHeight = Math.round(height * (effectiveWidth/width));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        layoutParams.height = newHeight;
        layoutParams.width = (int)Math.round(((double)getDeviceWidth())/2.15);
        // clear this ...
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setLayoutParams(layoutParams);
        logoView.setImageDrawable(drawable);
    }

    // ** logging tag and method
    @Override
    public void Log(String message) {
        Logger.onChannel(Channel.DEBUG, message);
    }

    /**
     * Cancels both load tasks; every EventsRestAsyncTask this fragment starts is held in one of
     * these two fields.
     */
    @Override
    public void onDestroy() {

        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
        }

        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }

        super.onDestroy();
    }

    // show the error view on the UI thread
    protected void handleErrorInFragment(final String errMsg) {
        // Posted to the UI thread because doInBackground also reports errors from its worker
        // thread; with no activity nothing is shown.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleExceptions(mListView, offlineBody, loadingDialog, errMsg);
                }
            });
        }
    }

    /**
     * Opens the detail screen for a push whose intent carries both "ctrl" and "section_uniqueid",
     * the class coming from the controller factory. The one-shot timer fires after 450 ms,
     * launches only when getEventDetailActivity returns null, and cancels itself afterwards so its
     * thread ends.
     */
    @Override
    public void startActivityByPush(Class controller) {

        // Start EventDetailViewController directly
        try {
            if (mActivity != null) {
                if (intent.hasExtra("ctrl")
                        && intent
                        .hasExtra("section_uniqueid")) {
                    final String uniqueid = intent.getStringExtra("section_uniqueid");
                    if (Utils.isNotEmpty(uniqueid)) {

                        // start it after a short delay
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(EventDetailActivity.getEventDetailActivity() == null) {
                                    Intent intent = new Intent(mActivity, Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
                                    intent.putExtra("uniqueid", uniqueid);
                                    intent.putExtra("request_type", request_type);
                                    intent.putExtra("adMap", adMap);
                                    startActivity(intent);
                                    if (adBools[2] && mManager!=null) mManager.requestAdAndShow(2000);
                                }
                                timer.cancel();
                            }
                        }, 450);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Use this method to show the default.
    public void onClickShowBanner( View view ){
        try{
            if (mAdView != null) {
                removeBanner();
                mAdView = new AdView(mActivity, adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);
                mAdView.setAdListener(this);
            }
            hideAd();
        }catch( Exception exc ){
            hideAd();
        }
    }

    /**
     * Requires both the banner and its container; otherwise the current banner reference is kept.
     */
    private void removeBanner(){
        if(mAdView!=null && adLayout!=null ){
            adLayout.removeView(mAdView);
            mAdView = null;
        }
    }

    public void hideAd(){
        if(adLayout!=null){
            adLayout.setVisibility(View.GONE);
        }
    }
    public void onClickShowVideoInterstitial( View view ){
        if (mManager != null && view!=null) {
            mManager.requestAd();
        }
    }
    @Override
    public void adClicked() {
    }
    @Override
    public void adClosed(Ad ad, boolean completed) {
    }
    /**
     * The callback function is called when an ad is loaded.
     */
    @Override
    public void adLoadSucceeded(Ad ad) {
        // Shows the ad only when a manager exists and reports a loaded ad.
        if (mManager != null && mManager.isAdLoaded()) {
            mManager.showAd();
        }
    }
    @Override
    public void adShown(Ad ad, boolean succeeded) {
    }

    @Override
    public void noAdFound() {
        hideAd();
    }

    /**
     * Called by onPrePostExecute after each display. On the UI thread it shows the container,
     * creates a new AdManager from adMap and runs onClickShowBanner; only an
     * IllegalArgumentException is caught, and it hides the container again.
     */
    public void setAd( final View view ){
        if(mActivity!= null && view!=null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (adLayout != null) {
                            adLayout.setVisibility(View.VISIBLE);
                            mManager = new AdManager(mActivity, adMap.get("adv_srv_url"),
                                    adMap.get("banner_pub_id"), true);
                            onClickShowBanner(view);
                        }
                    } catch (IllegalArgumentException e) {
                        hideAd();
                    }

                }
            });
        }
    }

    /**
     * Walks the response's top-level keys: "data" rows become maps with every value as a string
     * through optString, "adv_settings" fills adMap with empty values stored as "", "next" sets
     * nextDataUrl, and "deleted" ids go into mDeleteSet only while loadMore from the previous
     * response is false. Any parse error returns null, which onPrePostExecute treats as nothing to
     * show.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
            String sourceJsonString) {
        // set up the array set
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parsedPayload = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {

            JSONObject jsonResp = new JSONObject(sourceJsonString);

            Iterator<?> keys = jsonResp.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (key.equals("data")) {
                    JSONArray jsonArray = jsonResp.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject j = jsonArray.getJSONObject(i);
                        Iterator<?> jsonKeys = j.keys();
                        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                        while (jsonKeys.hasNext()) {
                            String keyName = (String) jsonKeys.next();
                            map.put(keyName, j.optString(keyName));
                        }
                        parsedPayload.add(map);
                    }
                } else if (key.equals("adv_settings")) {
                    JSONObject adset = jsonResp.getJSONObject("adv_settings");
                    Iterator<?>  ad_keys = adset.keys();

                    while(  ad_keys.hasNext() ){
                        String keyName = (String) ad_keys.next();
                        if(Utils.isEmpty(adset.optString(keyName))){
                            adMap.put(keyName, "");
                        } else {
                            adMap.put(keyName, adset.optString(keyName));
                        }
                    }
                } else if (key.equals("next")) {
                    // A response without "next" leaves the previous URL in place.
                    nextDataUrl = jsonResp.get("next").toString();
                } else if ( !loadMore && key.equals("deleted")){
                    JSONArray deletedJSON = jsonResp.getJSONArray("deleted");
                    for (int i = 0; i < deletedJSON.length(); i++) {
                        String key_id = deletedJSON.optString(i);
                        mDeleteSet.add(key_id);
                    }

                }
            }
            // For example, 10 rows with a next URL turn paging on and clear ptrTriggered; 9 rows,
            // or an empty or EOF next URL, turn it off.
            sizeLimit = parsedPayload.size();
            // only load more when a full page came back and a next url exists
            if (sizeLimit > 9) {
                if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
                    this.loadMore = true;
                    this.ptrTriggered = false;
                } else{
                    this.loadMore = false;
                }
            } else {
                this.loadMore = false;
            }

            // Rows also accumulate in mOnlineDataSet across every page parsed.
            for (ConcurrentHashMap<String, String> tMap : parsedPayload) {
                mOnlineDataSet.add(tMap);
            }
            // Ad flags are recomputed from adMap after every response, including ones without ad
            // settings.
            adBools = getAdBooleans(adMap);

        } catch (Exception e) {
            e.printStackTrace();
            parsedPayload = null;
        }


        return parsedPayload;
    }

    @Override
    public View getSectionHeaderView(String header_name) {
        return null;
    }

    @Override
    public void resetParams() {

    }

    @Override
    public int getHeaderRowLayout() {
        return 0;
    }
    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredDataSet, String filterKey) {
        return null;
    }

    @Override
    public void setVariablesForDataSets() {

    }

    /**
     * One load of events: setupRequest builds the first-page URL, run is given that URL or the
     * scroll path's next-page URL, doInBackground fetches or reads the cache, and onPrePostExecute
     * applies results on the UI thread. Its request_type is copied at construction.
     */
    private class EventsRestAsyncTask extends AsyncTask {
        String request_type = "";
        EventsRestAsyncTask(String request_type, boolean loadMore) {
            super(mContext, false);
            this.request_type = request_type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The outer progress dialog appears before every load, next-page loads included.
            EventsListFragment.this.showProgressDialog();
        }

        /**
         * Online, fetches uri[0], parses it, posts onPrePostExecute to the UI thread and then,
         * still on the worker thread, writes the rows to "app_events" and deletes the ids in
         * mDeleteSet. Offline, it loads all cached events into mDataSource and posts their display
         * or a fallback cache view. Any exception reports "nonet" and clears isDataLoading; with
         * no activity nothing is posted or cached.
         */
        @Override
        protected Void doInBackground(String... uri) {
            Log("URL CALLED FRAGMENT: " + uri[0]);

            try {
                if (haveNet) {
                    String responseString = queryRESTurl(mActivity, uri[0], offlineBody, loadingDialog );
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(responseString);

                    if(mActivity != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPrePostExecute(mDataSet);
                            }
                        });
                        // Cache writes follow the posted display, so showing rows does not wait
                        // for the database.
                        mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
                        mDatabaseHelper.deleteData(mDeleteSet, "app_events" );
                    }

                } else {
                    if (mActivity != null) {
                        Cursor paramCursor = mDatabaseHelper.getEvents();
                        // Replaces the field on the worker thread; the posted runnable reads the
                        // new list.
                        mDataSource = Utils.parseDataFromCursor(paramCursor);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mDataSource != null && mDataSource.size() > 0) {
                                    onPrePostExecute(mDataSource);
                                } else {
                                    // A non-empty tab map marks a tab instance, which uses the
                                    // tab-specific cache query; others use the category filter.
                                    if (mTabMap != null && mTabMap.size() != 0) {
                                        offlineListView();
                                    } else {
                                        offlineListView2();
                                    }
                                    isDataLoading = false;
                                }
                            }
                        });
                    }
                }

            } catch (Exception c) {
                c.printStackTrace();
                handleErrorInFragment("nonet");
                isDataLoading = false;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            try {
                if (mDataSet != null) {
                    if (mDataSet.size() > 0) {
                        if(mEventsArrayAdapter !=null && genericLoad) {
                            mEventsArrayAdapter.clear();
                            mEventsArrayAdapter = null;
                        }
                        if (mEventsArrayAdapter == null) {
                            mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, mDataSet, wantGPS, haveNet, gps, mPageTitle);
                        } else {
                            for (ConcurrentHashMap<String, String> tMap : mDataSet) {
                                mEventsArrayAdapter.add(tMap);
                            }
                        }
                        mListView.setAdapter(mEventsArrayAdapter);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEventsArrayAdapter.notifyDataSetChanged();
                            }
                        });
                        // When paging has ended the footer is hidden, and a first-page load also
                        // scrolls back to the top.
                        if (!loadMore) {
                            tableFooter.setVisibility(View.INVISIBLE);
                            if (genericLoad) mListView.setSelection(0);
                        }
                    } else {
                        mListView.setVisibility(View.GONE);
                        hideProgressDialog();

                    }
                }
                mPullRefreshListView.onRefreshComplete();
                hideProgressDialog();
                mListView.setVisibility(View.VISIBLE);
                if(tableFooter!=null && mListView!=null){

                    // Once paging is off and the footer is invisible it is removed, so the
                    // finished list ends without an empty footer row.
                    if( tableFooter.getVisibility() == View.INVISIBLE && !loadMore ){
                        if( mListView.getFooterViewsCount() > 0 ){
                            try{mListView.removeFooterView(tableFooter);}catch(Exception e){}
                        }
                    }
                }
                if(mListView!=null){
                    // Ads are set up again after every display, first page and later pages alike.
                    setAd(mListView);
                }
            } catch (Exception e) {
                handleErrorInFragment("noevents");
                e.printStackTrace();
            }
            // isDataLoading is cleared here once results are applied, so scroll loading can resume.
            isDataLoading = false;
        }

        /**
         * Builds the first-page URL from getBaseUrl("getevents") plus today's date, request_type,
         * the URL-encoded category_name and, when "has_distance" is non-empty, lat and lng; for
         * "no" these read "&lat=0.0&lng=0.0". An internal link with a non-empty location_id adds
         * that id unencoded. On an encoding failure it reports "nonet" and returns a placeholder
         * string, which run still receives.
         */
        @Override
        public String setupRequest() {
            try {
                String paramLocation = "";


                if (Utils.isNotEmpty(intent
                        .getStringExtra("has_distance"))) {
                    boolean has_distance = intent.getStringExtra(
                            "has_distance")
                            .equalsIgnoreCase("yes") ? true : false;
                    double lat = 0, lng = 0;

                    if (has_distance) {
                        lat = gps.getLatitude();
                        lng = gps.getLongitude();

                    }
                    paramLocation = "&lat="
                            + URLEncoder.encode("" + lat,
                            "UTF-8")
                            + "&lng="
                            + URLEncoder.encode("" + lng,
                            "UTF-8");
                }
                // mCategory is normalized here for later cache queries; the URL itself uses
                // category_name.
                if (mCategory == null
                        || mCategory.equalsIgnoreCase(seeAll)) {
                    mCategory = "";
                }
                // category_name must be non-null here, since only UnsupportedEncodingException is
                // caught in this method.
                if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
                {
                    category_name = "";
                }
                String encodedCategory = URLEncoder.encode(category_name, "UTF-8");
                String urlBuilder = "";
                if (mActivity != null && intent != null) {
                    if (intent.getBooleanExtra(
                            "isInternalLink", false)) {
                        // check for location id
                        String location_id = intent
                                .getStringExtra("location_id");

                        if (Utils.isNotEmpty(location_id)) {
                            urlBuilder = getBaseUrl("getevents")
                                    + "&date="
                                    + TimeDateUtils.getDateToday()
                                    + "&request_type="
                                    + request_type + "&category=" + encodedCategory + "&location_id=" + location_id + paramLocation;
                            return urlBuilder;

                        }

                    }
                }
                urlBuilder = getBaseUrl("getevents")
                        + "&date="
                        + TimeDateUtils.getDateToday()
                        + "&request_type="
                        + request_type + "&category=" + encodedCategory + paramLocation;



                return urlBuilder;
            } catch (UnsupportedEncodingException exc) {
                exc.printStackTrace();
                handleErrorInFragment("nonet");
                return "ERROR IN URL SETTINGS";
            }
        }
    }



}
