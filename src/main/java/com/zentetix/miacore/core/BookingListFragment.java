/*
 * Shows one location's planner for one weekday as a sectioned, pull-to-refresh list. It loads the
 * rows from a REST endpoint when a connection is available and from the local SQLite planner table
 * otherwise. onCreateView reads the factory arguments, styles the header, dividers, margins and
 * background from IPConstants.app_settings, wires the retry and pull handlers, then starts a
 * BookingRestAsyncTask or falls back to offlineListView. The task builds its URL in setupRequest,
 * splits the response in parseBookingJSON into planner rows and booking rows, and merges them by
 * index in mergeData. It then hands the result to onPrePostExecute on the UI thread and writes the
 * planner rows back to the database. populateListView turns rows into hour-keyed SectionListItem
 * entries behind a SectionedListAdapter, and tapping a row opens BookingDetailActivity with the
 * row's unique id.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the fields below, it works with inherited state such as haveNet, genericLoad,
 * isDataLoading, ptrTriggered, offlineBody, loadingDialog, mDeleteSet and adMap, which both the UI
 * thread and the background task read and write.
 */
public final class BookingListFragment extends GenericFragment implements IList, ISectionedList {

    /**
     * Taken from the inflater in onCreateView, so it is null until the view exists; the
     * preference, network and font lookups below depend on it.
     */
    private Context mContext;
    private AppPreference mAppPreference;
    private BookingRestAsyncTask mBookingTask;
    private ListView mListView;
    /**
     * Set from the arguments in onCreateView and only returned by getTitle.
     */
    private String title;
    private TextView mPBarTextView;
    /**
     * Replaced on every populateListView call; the caller then installs it on mListView, so the
     * list keeps showing the old adapter until that happens.
     */
    private SectionedListAdapter sectionAdapter;
    private MarqueeTextView tvHeaderTitle;
    /**
     * default_location is the location id sent to the server and used for the offline query;
     * setHeaderTitle fills it from the "default_location_id" preference when the argument was
     * empty.
     */
    private String default_location, token;
    /**
     * Overwritten with the session map whenever no token came in the arguments; the token is read
     * from it only when it holds more than one entry.
     */
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);
    /**
     * selectedDay is the weekday index sent as week_day and used for the offline query;
     * dayPosition is only passed on to the detail screen.
     */
    private int selectedDay, dayPosition;
    private CopyOnWriteArrayList<SectionListItem> mActivitiesArray;
    /**
     * Replaced wholesale by each parseBookingJSON call; showAlertMessage looks only at its first
     * entry.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> systemRulesData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    /**
     * Set by showAlertMessage when a pause window is active, cleared by resetParams and
     * populateListView, and handed to BookingArrayAdapter when rows are built.
     */
    protected boolean isSystemLocked;
    private AlertView systemAlertView;
    private AlertView inForYouAlertView;
    protected Bundle mSavedInstance;
    /**
     * Set on the UI thread once a fetched data set is posted for display, and cleared again by
     * onPrePostExecute after it is shown.
     */
    boolean haveData = false;

    /**
     * Stores the values under the keys onCreateView and setupRequest read back; note that the
     * position parameter is saved as "selectedDay".
     */
    public static BookingListFragment newInstance(String item, String title, int position,
            int dayPosition, String token) {

        BookingListFragment fragment = new BookingListFragment();
        Bundle args = new Bundle();
        args.putString("location", item);
        args.putString("title", title);
        args.putInt("selectedDay", position);
        args.putInt("dayPosition", dayPosition);
        args.putString(UserData.KEY_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True when the "skip_login" preference holds any non-empty value.
     */
    private boolean isSkippedInForYouLogin() {

        if (Utils.isNotEmpty(AppPreference.getInstance(mContext).getString("skip_login"))) {

            return true;
        }
        return false;
    }

    /**
     * True when a token is stored under the "auth_success" preference.
     */
    private boolean isAuthenticatedInForYouLogin() {
        if (Utils.isNotEmpty(getIn4UToken())) {

            return true;
        }
        return false;
    }

    private String getIn4UToken() {

        return AppPreference.getInstance(mContext).getString("auth_success");
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch branch, which returns the
     * raw value, is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * mActivity is what the click handlers and the background task use to start screens and post
     * work to the UI thread.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Shared by the alert's button and the alert view itself, so a tap on either opens the login
     * screen.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Without a hosting activity or its intent there is nothing to copy the extras
                // from, so the tap is ignored.
                if (v != null && mActivity != null && mActivity.getIntent() != null) {
                    Intent loginIntent =
                            new Intent(mActivity, new LoginRouter().getLoginClass());
                    // The hosting intent's extras are forwarded so the login screen sees the same
                    // context, and the two flags ask it to return once a token is obtained.
                    loginIntent.putExtras(mActivity.getIntent());
                    loginIntent.putExtra("fromInside", true);
                    loginIntent.putExtra("needOnlyToken", true);
                    startActivity(loginIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Logger.onChannel(Channel.DEBUG, "# onCreateView() " + getClass().getSimpleName());

        // The inflater and context are stored before anything else because setHeaderTitle, the
        // alert views and the list callbacks use them.
        mSavedInstance = savedInstanceState;
        mLayoutInflater = inflater;
        mContext = mLayoutInflater.getContext();
        View contView = mLayoutInflater.inflate(R.layout.booking_list_view_layout, container, false);
        default_location = getArguments().getString("location");
        title = getArguments().getString("title");
        selectedDay = getArguments().getInt("selectedDay");
        dayPosition = getArguments().getInt("dayPosition");
        token = getArguments().getString(UserData.KEY_TOKEN);
        mAppPreference = AppPreference.getInstance(mContext);
        // Falls back to the stored session when no token was passed in; setupRequest repeats this
        // lookup on every request.
        if (Utils.isEmpty(token)) {
            loginMap = SessionProvider.sessionManager(mContext);
            if (loginMap.size() > 1) {
                token = loginMap.get(UserData.KEY_TOKEN);
            }
        }

        // Must be set before setHeaderTitle, which queries the locations table through it.
        mDatabaseHelper = SQLiteHelper.getInstance(mActivity);

        // Check network connection
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }

        // set background image
        MemCacheableImageView backgroundImage =
                (MemCacheableImageView) contView.findViewById(R.id.background_container);

        // A dedicated booking background takes precedence; otherwise the app-wide "main_bg" image
        // is used.
        if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
            backgroundImage.loadImage(
                    IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
        } else {
            backgroundImage.loadImage(IPConstants.getKeySafely("main_bg"), true, null);
        }
        backgroundImage.setScaleType(SCALE_CENTER_CROP);

        // initialize LISTVIEW
        mPullRefreshListView =
                (PullToRefreshListView) contView.findViewById(R.id.pull_refresh_list);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                try {

                    String label = DateUtils.formatDateTime(
                            mContext.getApplicationContext(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // A pull restarts the load from scratch; the running task is cancelled first
                    // so an older response cannot repopulate the list after the new one.
                    genericLoad = true;
                    // OnPulldown (onRefresh()) - cancel running tasks & launch a
                    // newer one
                    if (mBookingTask != null) {
                        mBookingTask.cancel(true);
                        mBookingTask = null;
                    }
                    // Clears the lock flag, hides the progress dialog, re-checks connectivity and
                    // marks the load as pull-triggered and in progress before the new task starts.
                    resetParams();
                    mBookingTask = new BookingRestAsyncTask(genericLoad);
                    mBookingTask.run(mBookingTask.setupRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Get the list
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setHeaderDividersEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setSelector(R.drawable.list_selector);
        // One-pixel gap unless "app_std_table_row_space" overrides it.
        int dividerHeight = 1;

        // If header is enabled show header view 
        LinearLayout headerView = (LinearLayout) mLayoutInflater.inflate(R.layout.cc_table_header, null);

        tvHeaderTitle = (MarqueeTextView) headerView.findViewById(R.id.table_title_header);
        if (IPConstants.app_settings.containsKey("app_has_header")
                && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
            if (IPConstants.app_settings.containsKey("app_has_custom_header")
                    && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {
                headerView = CustomTableHeader.setBackGroundOfTableHeader(mActivity, headerView, "scheduler");
            } else {
                headerView = CustomTableHeader.setBackGroundOfTableHeader(mActivity, headerView, null);
            }
            // Added as a non-selectable header, so taps on it are not delivered to the item click
            // listener; it still shifts list positions, which is why the click handler works from
            // the row id.
            mListView.addHeaderView(headerView, null, false);
        } else {
            headerView.setVisibility(View.GONE);
            try {
                mListView.removeHeaderView(headerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Needs tvHeaderTitle and mDatabaseHelper, both assigned above.
        setHeaderTitle();

        // The system banner lives inside the header and starts hidden; showAlertMessage later
        // fills in its text when a pause rule applies.
        systemAlertView = (AlertView) CustomTableHeader.alignTableHeader(headerView,
                tvHeaderTitle)
                .findViewById(R.id.system_alert);
        systemAlertView.setVisibility(View.GONE);
        inForYouAlertView = (AlertView) contView.findViewById(R.id.skipped_inforyou_alert_view);
        if (inForYouAlertView != null) {
            // The login prompt appears only when the login feature is present, the user chose to
            // skip it, and no token has been stored since; the system banner is hidden so the two
            // never show together.
            if (hasInForYouLogin() && isSkippedInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                inForYouAlertView.setAlertMessage(getString(R.string.skip_login_message));
                inForYouAlertView.setButton("inforyou_login", R.string.login_btn_text);
                inForYouAlertView.findViewById(R.id.btn).setClickable(true);
                inForYouAlertView.findViewById(R.id.btn).setOnClickListener(loginListener);
                inForYouAlertView.setOnClickListener(loginListener);
                inForYouAlertView.hideIcon();
                systemAlertView.setVisibility(View.GONE);
            } else {
                inForYouAlertView.setVisibility(View.GONE);
            }
        }

        // offline view
        offlineBody = (ErrorView) contView.findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);
        tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
        // Retry repeats the initial load without the pull-to-refresh reset: ptrTriggered is
        // cleared and the error view is hidden before a fresh task is started.
        tvRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    genericLoad = true;
                    ptrTriggered = false;
                    if (offlineBody != null) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    if (loadingDialog != null) {
                        showProgressDialog();
                    }

                    if (haveNetConnection()) {
                        haveNet = true;
                    } else {
                        haveNet = false;
                    }
                    // Any running task is cancelled so only the new one delivers results.
                    if (mBookingTask != null) {
                        mBookingTask.cancel(true);
                    }
                    mBookingTask = new BookingRestAsyncTask(genericLoad);
                    mBookingTask.run(mBookingTask.setupRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // get and set divider
        if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
            dividerHeight = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
        }
        // "clear" and a missing setting both give a transparent divider; any other value is parsed
        // as a colour.
        if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
            if (IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase(
                    "clear")) {
                ColorDrawable colorDrawable = new ColorDrawable(0x0);
                mListView.setDivider(colorDrawable);
            } else {

                ColorDrawable colorDrawable =
                        new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings
                                .get("app_std_table_row_separator_color")));
                mListView.setDivider(colorDrawable);
            }
        } else {
            ColorDrawable colorDrawable = new ColorDrawable(0x0);
            mListView.setDivider(colorDrawable);
        }

        mListView.setDividerHeight(dividerHeight);

        // Gaps wider than one pixel also shift the list by that many pixels.
        if (dividerHeight > 1) {
            mListView.scrollBy(0, dividerHeight);
        }

        FrameLayout listContainer = (FrameLayout) contView.findViewById(R.id.list_container);
        // Places the list container between the skipped-login banner and the ad container.
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        lp2.addRule(RelativeLayout.BELOW, R.id.skipped_inforyou_alert_view);
        lp2.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
        // Full-width mode removes all margins and padding; otherwise the list sits in a 10-pixel
        // inset box with a little inner padding.
        if (IPConstants.getKeySafely("app_std_table_full_width") != null
                && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
            lp2.setMargins(0, 0, 0, 0);
            mListView.setPadding(0, 0, 0, 0);

        } else {
            lp2.setMargins(10, 10, 10, 10);
            mListView.setPadding(1, 1, 1, 5);

        }
        listContainer.setLayoutParams(lp2);

        // Boxed mode draws a rounded background with a two-pixel border; "clear" for either colour
        // gives transparency.
        if (IPConstants.getKeySafely("app_std_table_full_width") != null
                && !IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase(
                        "yes")) {

            int borderColor = 0x0;
            int bgColor = 0x0;
            if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase(
                    "clear")) {

                borderColor = 0x0;
            } else {
                borderColor =
                        ColorParser.parseColor(IPConstants
                                .getKeySafely("app_std_box_border_color"));
            }
            if (IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear")) {
                bgColor = 0x0;
            } else {
                bgColor =
                        ColorParser.parseColor(IPConstants
                                .getKeySafely("app_std_bg_table_color"));
            }

            // The radius stays 0 when the setting is missing or not a number, since the parse
            // failure is swallowed.
            float radius = 0;
            String strRadius = IPConstants.getKeySafely("app_std_border_radius");
            try {
                radius = Float.parseFloat(strRadius);
            } catch (Exception e) {

            }

            GradientDrawable drawable =
                    CustomGradientDrawable.getShapedDrawable(radius, bgColor, borderColor, 2, "round_top");
            mListView.setBackgroundDrawable(drawable);

        } else {
            mListView.setBackgroundColor(0x0);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are resolved by adapter id, which getUniqueId maps to the planner's unique
                // id; an empty id opens nothing.
                int mUniqueId = NumberUtils.safeLongToInt(id);
                try {

                    DateFormatSymbols dfsF = new DateFormatSymbols(Locale.getDefault());
                    // DateFormatSymbols.getWeekdays() is indexed from 1 (Calendar.SUNDAY is 1,
                    // index 0 is empty), hence the +1: selectedDay 0 gives Sunday and 6 gives
                    // Saturday. A value outside 0..6 throws and is caught below, so no screen
                    // opens.
                    String dayOfWeek =
                            Utils.capitalizeFirstLetter(dfsF.getWeekdays()[selectedDay + 1]);
                    String planner_id = getUniqueId(mUniqueId);
                    Log("IDs: " + mUniqueId + " unique ID: " + planner_id);
                    if (Utils.isNotEmpty(planner_id)) {
                        Intent childIntent =
                                new Intent(mActivity, BookingDetailActivity.class);
                        childIntent.putExtra("uniqueid", planner_id);
                        childIntent.putExtra("full_detail", true);
                        childIntent.putExtra("dayOfWeek", dayOfWeek);
                        // selectedDay travels as a string extra while dayPosition stays an int.
                        childIntent.putExtra("selectedDay", "" + selectedDay);
                        childIntent.putExtra("defaultLocation", default_location);
                        childIntent.putExtra("dayPosition", dayPosition);
                        childIntent.putExtra(UserData.KEY_TOKEN, token);
                        childIntent.putExtra("isChild", true);
                        startActivity(childIntent);
                    }

                } catch (ItemNotFoundException e) {

                    e.printStackTrace();

                } catch (NumberFormatException ne) {

                    ne.printStackTrace();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        });

        // Check network connection
        if (haveNet) {
            genericLoad = true;

            // genericLoad was just set, so only isDataLoading gates this; it keeps a second
            // initial load from starting while one is flagged as running.
            if (genericLoad && !isDataLoading) {
                if (mBookingTask != null) {
                    mBookingTask.cancel(true);
                }
                // The list stays hidden until onPrePostExecute shows it or an error view replaces
                // it.
                mListView.setVisibility(View.GONE);
                isDataLoading = true;
                mBookingTask = new BookingRestAsyncTask(!genericLoad);
                mBookingTask.run(mBookingTask.setupRequest());
            }
        } else {
            // With no connection the cached rows are shown straight away, or an error view if
            // there are none.
            offlineListView();
        }

        // AD SDK INITIALIZATION
        adLayout = (RelativeLayout) contView.findViewById(R.id.adsdkContent);

        return contView;
    }

    /**
     * Scans every row of the locations cursor and keeps the name of the row whose "uniqueid"
     * matches default_location, ignoring case; with no match the title is empty. When the cursor
     * is empty the loop never runs, so default_location is not filled from preferences here.
     */
    private void setHeaderTitle() {

        String default_location_name = "";
        Cursor curLocations = mDatabaseHelper.getLocations();
        curLocations.moveToFirst();
        while (!curLocations.isAfterLast()) {
            if (Utils.isEmpty(default_location)) {
                default_location = mAppPreference.getString("default_location_id");
            }
            String planId =
                    curLocations.getString(curLocations.getColumnIndex("uniqueid"));
            if (planId.equalsIgnoreCase(default_location)) {
                default_location_name =
                        curLocations.getString(curLocations.getColumnIndex("name"));
            }
            curLocations.moveToNext();
        }
        // The cursor is handed to Utils.manageCursor once the scan is done.
        Utils.manageCursor(curLocations);

        // A row can hold a null name, which would break the upper-casing and capitalising below.
        if (default_location_name == null) {
            default_location_name = "";
        }
        try {

            // "yes" shows the name fully upper-cased; otherwise each word's first letter is
            // capitalised.
            if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
                    && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase(
                            "yes")) {

                tvHeaderTitle.setText(default_location_name.toUpperCase(Locale.getDefault()));

            } else {

                tvHeaderTitle.setText(Utils.capitalizeFirstLetters(default_location_name));
            }
            if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
                FontManager fontManager = FontManager.getInstance(mContext);
                Typeface titleFont =
                        fontManager.getFont(IPConstants
                                .getKeySafely("app_std_title_header_font_android"));
                tvHeaderTitle.setTypeface(titleFont);
            }

            if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {

                // A size that is not a number throws here, and the catch below then skips the
                // colour and gravity steps that follow.
                float title_header_size = Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size"));

                tvHeaderTitle.setTextSize(title_header_size);
            }

            tvHeaderTitle.setTextColor(ColorParser
                    .parseColor(IPConstants.app_settings.get("app_std_title_header_color")));

            // The same gravity is applied to the text inside the view and, through its layout
            // params, to the view inside its parent row.
            tvHeaderTitle.setGravity(getHeaderTitleGravity(IPConstants.app_settings.get("app_std_title_header_alignment_location_home")));

            LinearLayout.LayoutParams lParams =
                    (android.widget.LinearLayout.LayoutParams) tvHeaderTitle
                            .getLayoutParams();

            lParams.gravity = getHeaderTitleGravity(IPConstants.app_settings.get("app_std_title_header_alignment_location_home"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches six names, ignoring case, and falls back to CENTER for null, empty or unknown
     * values; for example "Left_Top" gives TOP|LEFT and "middle" gives CENTER.
     */
    private int getHeaderTitleGravity(String gravityStr) {

        int gravity = Gravity.CENTER;

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("left_center") == 0)) {
            gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("right_center") == 0)) {
            gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("left_top") == 0)) {
            gravity = Gravity.TOP | Gravity.LEFT;
        }

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("left_bottom") == 0)) {
            gravity = Gravity.BOTTOM | Gravity.LEFT;
        }

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("right_top") == 0)) {
            gravity = Gravity.TOP | Gravity.RIGHT;
        }

        if ((gravityStr != null) && (gravityStr.length() > 0)
                && (gravityStr.compareToIgnoreCase("right_bottom") == 0)) {
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }

        return gravity;
    }

    /**
     * Extends the package's own AsyncTask class, which takes the activity and exposes run and
     * setupRequest, rather than the platform class. run is given the URL that setupRequest
     * returns.
     */
    private class BookingRestAsyncTask extends AsyncTask {

        BookingRestAsyncTask(boolean needToPopulate) {
            super(mActivity, false);
        }

        /**
         * On success it returns right after posting the list and saving rows; every failure path,
         * and the offline case, falls through to the offline view instead.
         */
        @Override
        protected Void doInBackground(String... uri) {

            BookingListFragment.this.Log("BOOKING URL requested for location: " + default_location);
            try {
                boolean islogin = false;
                String json = null;
                if (haveNet) {
                    try {
                        HashMap<String, Object> dataMap = new HashMap<String, Object>();
                        // uri[0] is the URL built by setupRequest; the offline view and dialog are
                        // passed along so the request helper can use them on failure.
                        json = queryRESTurl(mActivity, uri[0], offlineBody, loadingDialog);
                        // A response that cannot be parsed yields null, so the next line throws
                        // and the catch below routes to the offline view.
                        dataMap = parseBookingJSON(json);
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbData =
                                (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) dataMap.get("DBDATA");
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData =
                                (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) dataMap.get("BOOKINGDATA");

                        // Rows are merged before display so each item carries both its planner
                        // fields and its booking state.
                        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mListDataSet =
                                mergeData(bookingData, dbData);

                        if (mListDataSet != null) {

                            try {

                                if (mActivity != null) {
                                    // List and view updates must happen on the main thread, so the
                                    // result is posted there rather than shown from this worker.
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            haveData = true;
                                            onPrePostExecute(mListDataSet);

                                        }
                                    });
                                } else {
                                    haveData = false;
                                }

                            } catch (Exception e) {
                                haveData = false;
                                e.printStackTrace();
                            }

                            // update db
                            mDatabaseHelper.createOrUpdate(dbData, null, "app_planner", "NO");

                            // remove deleted data
                            mDatabaseHelper.deleteData(mDeleteSet, "app_planner");
                        } else {

                            haveData = false;
                        }
                        // Returning here keeps the offline fallback below from running after a
                        // successful fetch.
                        isDataLoading = false;
                        return null;

                    } catch (Exception e) {
                        // Any failure in fetching, parsing, merging or saving marks the load as
                        // failed so the cached rows are shown instead.
                        islogin = true;
                        e.printStackTrace();
                    }
                }

                // Reached when offline, after a failure, or when no data set was produced; the
                // cached rows are shown and the pull spinner is stopped.
                if (!haveNet || islogin || !haveData) {
                    try {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    offlineListView();
                                    mPullRefreshListView.onRefreshComplete();
                                }
                            });
                        } else {
                            handleErrorInFragment("nodata");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            super.onPostExecute(v);
        }

        /**
         * Runs on the UI thread via the runnable posted above; an empty set hides the list and
         * shows the "nodata" error. Both branches stop the pull spinner and hide the progress
         * dialog.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mListDataSet) {

            if (mListDataSet != null && mListDataSet.size() > 0) {
                populateListView(mListDataSet);
                mListView.setAdapter(sectionAdapter);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
                handleErrorInFragment("nodata");
            }

            mPullRefreshListView.onRefreshComplete();
            hideProgressDialog();
            haveData = false;
        }

        /**
         * Builds one of three query shapes: credentials with a token, anonymous, or the session
         * token. For example, location "12" and day 3 without the login feature give the base URL
         * plus "&location_id=12&week_day=3&token=…&app_version=2".
         */
        @Override
        public String setupRequest() {

            String url;

            // The token is re-read from the arguments on every request, then from the session when
            // empty, so a newer session token is picked up by later refreshes.
            token = getArguments().getString(UserData.KEY_TOKEN);
            if (Utils.isEmpty(token)) {
                loginMap = SessionProvider.sessionManager(mContext);
                if (loginMap.size() > 1) {
                    token = loginMap.get(UserData.KEY_TOKEN);
                }
            }
            if (hasInForYouLogin()) {
                String username =
                        AppPreference.getInstance(mContext).getString(
                                "inforu_username");
                String password =
                        AppPreference.getInstance(mContext).getString(
                                "inforu_passwrod");

                String countToken = getIn4UToken();
                String cc = mAppPreference.getString("customerid");
                // Credentials are sent only when username, password and stored token are all
                // present; any one missing gives the anonymous request.
                if (Utils.isNotEmpty(username) && Utils.isNotEmpty(password)
                        && Utils.isNotEmpty(countToken)) {
                    url =
                            getBaseUrl("getplanner") + "&location_id=" + default_location
                                    + "&week_day=" + selectedDay + "&in4u_token=" + countToken
                                    + "&usr=" + encodeParam(username) + "&pwd=" + encodeParam(password)
                                    + "&app_version=2";
                } else {
                    url =
                            getBaseUrl("getplanner") + "&location_id=" + default_location
                                    + "&week_day=" + selectedDay + "&app_version=2"
                                    + "&anonymous=1";
                }

                // Both branches above end with a parameter, never with "?", so the customer id is
                // preceded by "&" whenever it is added.
                if (cc != null) {
                    if (!url.endsWith("?")) {
                        url += "&";
                    }
                    url += "customerid=" + cc;
                }
            } else {
                url =
                        getBaseUrl("getplanner") + "&location_id=" + default_location
                                + "&week_day=" + selectedDay + "&token=" + token
                                + "&app_version=2";
            }
            // The URL carries credentials and tokens, so only non-secret parts are logged
            Logger.onChannel(Channel.DEBUG, "# URL CALL : getplanner location_id=" + default_location
                    + " week_day=" + selectedDay);
            return url;
        }

    }

    /**
     * Pairs rows by index: for each i it copies dbData[i] into a fresh map and then lays
     * bookingData[i] over it. For example, {hour:"9", name:"Yoga"} with {is_bookable:"yes",
     * available:"3"} gives one map with all four keys.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbData) {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergedData =
                new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        // parseBookingJSON adds one planner map and one booking map per entry, so the two lists
        // have the same length when they come from it.
        for (int bi = 0; bi < dbData.size(); bi++) {

            ConcurrentHashMap<String, String> db =
                    new ConcurrentHashMap<String, String>();
            ConcurrentHashMap<String, String> db2 =
                    dbData.get(bi);
            ConcurrentHashMap<String, String> b2 =
                    bookingData.get(bi);
            // booking values override the stored planner values
            for (Map.Entry<String, String> dbEntry : db2.entrySet()) {

                db.put(dbEntry.getKey(), dbEntry.getValue());

            }

            for (Map.Entry<String, String> bmEntry : b2.entrySet()) {

                db.put(bmEntry.getKey(), bmEntry.getValue());

            }

            mergedData.add(db);
        }

        return mergedData;
    }

    /**
     * Reads the cached rows for default_location and selectedDay and shows them with the same
     * population path as online data. With no rows it shows "nodata" when a connection exists and
     * "nonet" otherwise.
     */
    @Override
    public void offlineListView() {

        // Set first so later logic treats this screen as offline, even when the fallback was
        // caused by a failed request.
        haveNet = false;
        try {
            Cursor curInjectPlanner = mDatabaseHelper.getActivitiesItemsVersioned(default_location, selectedDay);

            try {
                if (curInjectPlanner != null && curInjectPlanner.getCount() > 0) {

                    mOfflineDataSet = converter(curInjectPlanner);
                    Log("OFFLINE ARRAY SIZE: " + mOfflineDataSet.size());

                    populateListView(mOfflineDataSet);
                    mListView.setAdapter(sectionAdapter);
                    mListView.setVisibility(View.VISIBLE);

                } else {
                    mListView.setVisibility(View.GONE);
                    if (haveNetConnection()) {
                        handleErrorInFragment("nodata");

                    } else {
                        handleErrorInFragment("nonet");
                    }
                }
                hideProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
                handleErrorInFragment("nodata");
            }
            hideProgressDialog();
            // The cursor is released whether or not rows were shown.
            Utils.manageCursor(curInjectPlanner);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getRowLayout() {

        return R.layout.booking_list_row;
    }

    @Override
    public int getHeaderRowLayout() {

        return R.layout.section_view;
    }

    /**
     * Positions the icon and title of a section header: "left" puts the icon at the parent's left
     * with the title to its right. "center" and any other non-empty value put the icon at the
     * right with the title to its left, and null or empty keeps only vertical centring and the
     * 5-pixel icon margins.
     */
    @Override
    public View getSectionHeaderView(String gravity) {
        View headerView = mLayoutInflater.inflate(getHeaderRowLayout(), null);
        try {
            RelativeLayout.LayoutParams sectionIconParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams sectionTitleParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            ImageView sectionIcon;
            TextView sectionTitle;
            try {

                sectionIcon = (ImageView) headerView.findViewById(R.id.section_icon);
                sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            } catch (Exception e) {
                e.printStackTrace();
                sectionIcon = (ImageView) headerView.findViewById(R.id.section_icon);
                sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            } finally {
                sectionIcon = (ImageView) headerView.findViewById(R.id.section_icon);
                sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            }

            sectionIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            sectionTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            sectionIconParams.setMargins(5, 0, 5, 0);

            if ((gravity != null) && (!gravity.equals(""))) {

                if (gravity.equals("left")) {
                    sectionIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    sectionTitleParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
                } else if (gravity.equals("center")) {
                    sectionIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    sectionTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                } else {
                    sectionIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    sectionTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                }
            }

            sectionIcon.setLayoutParams(sectionIconParams);
            sectionTitle.setLayoutParams(sectionTitleParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return headerView;
    }

    /**
     * Checks the pause rules, builds one SectionListItem per row that has an "hour" key, and picks
     * the section-header gravity, then wraps everything in a new sectionAdapter. Rows without
     * "hour" are left out of the list.
     */
    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> planningData) {
        boolean isBookingActive = false;

        try {

            // A matching pause rule leaves isSystemLocked true and the banner text set; otherwise
            // the lock is cleared and the banner hidden.
            if (showAlertMessage(systemRulesData)) {

            } else {
                if (systemAlertView != null) {
                    isSystemLocked = false;

                    systemAlertView.setVisibility(View.GONE);
                }

            }

            mActivitiesArray = new CopyOnWriteArrayList<SectionListItem>();

            // A map holds "hour" at most once, so each row contributes at most one item, keyed by
            // its padded hour.
            for (ConcurrentHashMap<String, String> x : planningData) {
                for (HashMap.Entry<String, String> entry : x.entrySet()) {
                    if (entry.getKey().equals("hour")) {
                        mActivitiesArray.add(new SectionListItem(x, Utils.prePadHour(entry.getValue())));
                    }
                }
            }

            // Only the first row decides whether booking is active; parseBookingJSON writes
            // "booking_active" into the planner rows, and those rows are also what the offline
            // path reads back.
            if (planningData.size() > 0) {
                if (planningData.get(0).containsKey("booking_active")
                        && planningData.get(0).get("booking_active").equalsIgnoreCase("yes")) {
                    isBookingActive = true;
                } else {
                    isBookingActive = false;
                }
            } else {
                isBookingActive = false;
            }

            if (!isBookingActive) {
                Log("BOOKING OPTION IS NOT ACTIVE");
            }

            // Active booking forces "left"; otherwise the configured gravity is used, with "right"
            // when the setting is absent or empty.
            String gravity = "right";
            if (isBookingActive) {
                gravity = "left";
            } else {
                if (IPConstants.app_settings.containsKey("app_std_booking_section_header_gravity")) {
                    gravity = IPConstants.getKeySafely("app_std_booking_section_header_gravity");
                    if (Utils.isEmpty(gravity)) {
                        gravity = "right";
                    }
                }
            }

            // The adapter gets the current connectivity and lock state at build time; a later
            // change needs a new populateListView call to show up.
            BookingArrayAdapter adapter =
                    new BookingArrayAdapter(mContext, getRowLayout(),
                            mActivitiesArray, haveNetConnection(), isSystemLocked);
            sectionAdapter = new SectionedListAdapter(mLayoutInflater, "booking", gravity, adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean haveNetConnection() {

        return Utils.haveNetConnection(mContext);
    }

    /**
     * Prepares for a pull-to-refresh load: clears the lock, hides the dialog, re-checks
     * connectivity and removes push extras, then flags the load as pull-triggered and in progress.
     */
    @Override
    public void resetParams() {

        isSystemLocked = false;
        hideProgressDialog();

        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }
        removePushExtras();
        ptrTriggered = true;
        isDataLoading = true;
    }

    /**
     * Returns a map with "DBDATA" and "BOOKINGDATA", or null when the JSON cannot be read. As side
     * effects it replaces systemRulesData and fills adMap, nextDataUrl, mDeleteSet, the paging
     * flags, mOnlineDataSet and adBools.
     */
    public HashMap<String, Object> parseBookingJSON(String json) {

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        try {

            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbData =
                    new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData =
                    new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

            systemRulesData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> i = jsonObj.keys();
            while (i.hasNext()) {
                String key = i.next();

                // "rules" is an object of objects; each inner object becomes one map of string
                // values in systemRulesData.
                if (key.equalsIgnoreCase("rules")) {
                    ConcurrentHashMap<String, String> systemRulesMap;
                    JSONObject jo = jsonObj.getJSONObject(key);
                    Iterator<String> r = jo.keys();
                    while (r.hasNext()) {
                        String s = r.next();
                        systemRulesMap = new ConcurrentHashMap<String, String>();
                        JSONObject jrule = jo.getJSONObject(s);
                        Iterator<String> qi = jrule.keys();
                        while (qi.hasNext()) {
                            String subkey = qi.next();
                            systemRulesMap.put(subkey, jrule.optString(subkey));
                        }
                        systemRulesData.add(systemRulesMap);
                    }
                } else if (key.equalsIgnoreCase("data")) {
                    JSONArray objArray = jsonObj.getJSONArray(key);
                    for (int j = 0; j < objArray.length(); j++) {
                        JSONObject obj = objArray.getJSONObject(j);
                        Iterator<String> dataList = obj.keys();
                        ConcurrentHashMap<String, String> dbMap =
                                new ConcurrentHashMap<String, String>();
                        ConcurrentHashMap<String, String> bookingDataMap =
                                new ConcurrentHashMap<String, String>();
                        while (dataList.hasNext()) {

                            String item = dataList.next();

                            // Only these two keys feed the booking map; every other key is copied
                            // to the planner map as a string.
                            if (item.equalsIgnoreCase("booking_options")
                                    || item.equalsIgnoreCase("is_bookable")) {

                                if (item.equals("is_bookable")) {

                                    // Any value other than "1" marks the row unbookable and blanks
                                    // the booking fields; "1" adds nothing here and leaves
                                    // booking_options to fill them.
                                    if (!obj.optString(item).equals("1")) {
                                        bookingDataMap.put("is_bookable", "no");
                                        bookingDataMap.put("available", "");
                                        bookingDataMap.put("booked", "");
                                        bookingDataMap.put("queue", "");
                                        bookingDataMap.put("booking_id", "");
                                        bookingDataMap.put("closed", "");
                                        bookingDataMap.put("user_status", "");
                                        bookingDataMap.put("checked_in", "");
                                        bookingDataMap.put("user_can_checkin", "");
                                        dbMap.put("booking_active", "yes");
                                    }
                                } else {

                                    // Skipped when an earlier is_bookable entry already marked the
                                    // row; if is_bookable comes later with a value other than "1",
                                    // its blanks overwrite what is copied here.
                                    if (item.equalsIgnoreCase("booking_options")
                                            && !bookingDataMap.containsKey("is_bookable")) {

                                        JSONObject jBooking = obj.getJSONObject(item);
                                        Iterator<String> uItems = jBooking.keys();
                                        while ((uItems.hasNext())) {

                                            String es = uItems.next();
                                            bookingDataMap.put(es, jBooking.optString(es));
                                            bookingDataMap.put("is_bookable", "yes");
                                            // Set inside the loop, so an empty booking_options
                                            // object adds neither "is_bookable" nor
                                            // "booking_active".
                                            dbMap.put("booking_active", "yes");
                                        }
                                    }
                                }

                            } else {

                                dbMap.put(item, obj.optString(item));
                            }
                        }
                        // Each row is tagged with the requested location so the cached rows can
                        // later be queried by location.
                        dbMap.put("location_id", default_location);
                        dbData.add(dbMap);
                        // Both lists grow together here, which keeps their indices aligned for
                        // mergeData.
                        bookingData.add(bookingDataMap);
                    }
                } else if (key.equals("adv_settings")) {
                    JSONObject advSettings = jsonObj.getJSONObject("adv_settings");

                    Iterator<String> advList = advSettings.keys();

                    while (advList.hasNext()) {
                        String item = advList.next();

                        String adList = advSettings.optString(item);

                        // Empty values are stored as "" so every advertised key is present in
                        // adMap.
                        if (Utils.isEmpty(adList)) {
                            adMap.put(item, "");
                        } else {
                            adMap.put(item, adList);
                        }
                    }

                } else if (key.equals("next")) {
                    nextDataUrl = jsonObj.get(key).toString();
                } else if (!loadMore
                        && key.equalsIgnoreCase("deleted")) {
                    if (mDeleteSet != null) {
                        mDeleteSet.clear();
                    }
                    JSONArray objArray = jsonObj.getJSONArray(key);
                    for (int j = 0; j < objArray.length(); j++) {
                        String item = objArray.optString(j);
                        mDeleteSet.add(item);
                    }
                }
            }
            // Paging turns on only with more than nine rows and a next URL other than "EOF": ten
            // rows with a next link turn it on, while nine rows leave it off whatever the link.
            sizeLimit = dbData.size();
            if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
                    && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
            }

            // A new list holding the same row maps as dbData, not copies of them.
            mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
            for (ConcurrentHashMap<String, String> left : dbData) {
                mOnlineDataSet.add(left);
            }
            Log("ONLINE ARRAY SIZE: " + mOnlineDataSet.size());

            dataMap.put("DBDATA", dbData);
            dataMap.put("BOOKINGDATA", bookingData);

            adBools = getAdBooleans(adMap);

        } catch (Exception je) {

            je.printStackTrace();
            return null;
        }
        return dataMap;
    }

    public String getTitle() {

        return title;
    }

    @Override
    public void Log(String msg) {

        Logger.onChannel(Channel.DEBUG, msg);
    }

    /**
     * Passes the rule's raw "start_time" and "stop_time" strings to TimeDateUtils to test whether
     * now falls between them.
     */
    private boolean isSystemPaused(
            ConcurrentHashMap<String, String> systemPauseContainer) {
        // check Time here
        String startTime = systemPauseContainer.get("start_time");
        String endTime = systemPauseContainer.get("stop_time");

        return TimeDateUtils.isInsideThisTimeWindow(startTime, endTime);
    }

    /**
     * Looks only at the first rule and needs both time keys present; when the current time is
     * inside that window it locks booking, sets the banner text from the two times, and returns
     * true. Every other case returns false without touching the lock.
     */
    private boolean showAlertMessage(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> aRules) {

        if (aRules != null) {
            if (aRules.size() > 0) {

                ConcurrentHashMap<String, String> sdata = aRules.get(0);
                if (sdata != null) {
                    if (sdata.size() > 1) {
                        if (sdata.containsKey("start_time")
                                && sdata.containsKey("stop_time") && (isSystemPaused(sdata))) {

                            isSystemLocked = true;
                            systemAlertView.setAlertMessage(getString(R.string.booking_system_alert_msg,
                                    sdata.get("start_time"),
                                    sdata.get("stop_time")));

                            return isSystemLocked;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setVariablesForDataSets() {


    }

    /**
     * Cancels the running load so it cannot post results into a destroyed view, then releases the
     * inherited manager and ad view before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if (mBookingTask != null) {
            mBookingTask.cancel(true);
        }
        if (mManager != null) {
            mManager.release();
        }

        if (mAdView != null) {
            mAdView.release();
        }
        super.onDestroy();
    }

    /**
     * Error views are changed on the UI thread; with no attached activity the call does nothing.
     */
    void handleErrorInFragment(final String errorType) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleExceptions(mListView, offlineBody, loadingDialog, errorType);
                }
            });
        }
    }

    @Override
    public void startActivityByPush(@SuppressWarnings("rawtypes") Class clazz) {

    }

    /**
     * Whether the extra login feature is present decides the alert banner in onCreateView and the
     * credential branch in setupRequest.
     */
    public boolean hasInForYouLogin() {

        return InforYouLoginHelper.hasInForYouLogin();
    }

    /**
     * Returns a fixed 0.
     */
    @Override
    public int getDeviceHeight() {

        return 0;
    }

    /**
     * Returns null; populateListView builds the sectioned items itself.
     */
    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> planningData, String headerGraivty) {

        return null;
    }

}
