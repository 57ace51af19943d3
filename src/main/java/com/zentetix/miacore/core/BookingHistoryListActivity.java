/*
 * Shows the signed-in user's booking history as a paged, pull-to-refresh list and lets the user
 * cancel a booking or queue place. On resume it either verifies a stored in4u session with a
 * background request or builds the screen directly. Building the screen wires the list and
 * buttons, then starts a history request whose JSON is parsed into row maps, so later pages append
 * to the adapter while refreshes replace it. A cancellation goes through a confirm dialog, posts
 * to the booking endpoint and reloads the first page on success. Inherited flags such as
 * genericLoad, loadMore, nextDataUrl and isDataLoading carry the paging state between handlers and
 * tasks.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no list state of its own beyond the fields below: paging flags, the footer, the
 * pull-to-refresh wrapper and the data sets come from ZenteTixListActivity. The listeners and
 * tasks here read and write those inherited fields on both the UI thread and task threads.
 */
public final class BookingHistoryListActivity extends ZenteTixListActivity {

    /**
     * task loads the first page (initial load, retry, pull-to-refresh, reload after a cancel) and
     * loadMoreTask loads the following pages from scrolling. Each is cancelled before it is
     * replaced, so at most one of each kind is started from here at a time.
     */
    private LoadHistoryTask                         task, loadMoreTask;
    /**
     * Session token sent as the token parameter when no in4u login applies. It stays empty when
     * neither the intent nor the session map supplies one, and LoadHistoryTask.setupRequest turns
     * an empty value into null.
     */
    private String                                  tokenId                  = "";

    /**
     * Written on the BookingRelatedTask thread and then read inside the UI runnable that task
     * posts, which decides between reloading the list and showing the failure alert.
     */
    private ConcurrentHashMap<String, String>       responseMap;
    private Button                                  eidtRows, clearRows;
    private BookingHistoryArrayAdapter mAdapter;
    /**
     * Set while a cancel icon click is in progress, and cleared when the confirm dialog is
     * dismissed or when the booking request finishes.
     */
    protected boolean                               isButtonClicked;

    private BookingRelatedTask                      mBookingRelatedTask;
    private AuthInForYouTask                        taskAuthInforYou;
    /**
     * Flag passed to toggleBtns to show the edit button and hide the clear button. Any other
     * string, such as the empty string, does the opposite.
     */
    private static final String                     EDIT = "edit";
    private boolean                                 isEditBtnClicked;
    /**
     * Banner inserted into alertViewContainer in onCreate and shown by updateAlertView only while
     * an in4u login is expected but no token is stored.
     */
    private AlertView                               inForYouAlertView;
    private LinearLayout 							alertViewContainer;
    private LoginAuthTask                           authTask;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);
        Logger.onChannel(Channel.DEBUG, "# onCreate() " + this.getClass().getSimpleName());

        // The token from the launching intent wins when it is present and not empty.
        if (getIntent().hasExtra(UserData.KEY_TOKEN) && Utils.isNotEmpty(getIntent().getStringExtra(UserData.KEY_TOKEN))) {
            tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
        }

        // Falls back to the stored session only when the intent carries no usable token. The
        // session map is used only if it holds more than one entry.
        if (Utils.isEmpty(getIntent().getStringExtra(UserData.KEY_TOKEN))) {
            HashMap<String, String> sessionMap = SessionProvider.sessionManager(this);

            if (sessionMap.size() > 1) {
                tokenId = sessionMap.get(UserData.KEY_TOKEN);
            }
        }
        
        alertViewContainer = (LinearLayout) findViewById(R.id.alerViewContainer);

        // The banner is created once per activity and starts hidden. Any failure here, including a
        // missing container view, is printed and leaves inForYouAlertView null, which
        // updateAlertView tolerates.
        try {
            inForYouAlertView = new AlertView(mContext);
            inForYouAlertView.setId(R.id.id);
            inForYouAlertView.setVisibility(View.GONE);
            alertViewContainer.addView(inForYouAlertView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The offline view and the list start hidden on every resume, so the user sees neither
        // until a load result or the session check reveals one of them.
        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }

        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }

        // With an in4u login configured, the screen is built only after AuthInForYouTask confirms
        // or renews the session. Otherwise the screen is built and loaded right away.
        if (hasInForYouLogin()) {
            executeSessionChecking();
        }
        else {
            onCreateContentView();
        }
        
        updateAlertView();
    }

    @Override
    public Activity getActivity() {

        return this;
    }

    @Override
    public void onCreateContentView() {

        // Runs on every resume and retry, so each call re-registers all listeners and may start a
        // fresh first-page load. Any exception is printed and leaves the screen partly set up.
        try {

            row = getRowLayout();

            if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
            }

            eidtRows = (Button) findViewById(R.id.eidtRows);
            eidtRows.setVisibility(View.VISIBLE);
            eidtRows.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")), PorterDuff.Mode.MULTIPLY);

            clearRows = (Button) findViewById(R.id.clearRows);
            clearRows.setVisibility(View.GONE);
            clearRows.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")), PorterDuff.Mode.MULTIPLY);

            // Puts the adapter into edit mode and redraws the rows. The clear button is shown only
            // if the adapter has rows, so an empty list keeps the edit button visible.
            eidtRows.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    isEditBtnClicked = true;

                    if ((mListView != null) && (mListView.getChildCount() > 0)) {

                        if (mAdapter != null) {
                            mAdapter.setEditBtnClicked(isEditBtnClicked);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    if ((mAdapter != null) && (mAdapter.getCount() != 0)) {
                        toggleBtns("");
                    }
                }
            });

            // Leaves edit mode and always restores the edit button, even when the list is empty.
            clearRows.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    isEditBtnClicked = false;

                    if ((mListView != null) && (mListView.getChildCount() > 0)) {

                        if (mAdapter != null) {
                            mAdapter.setEditBtnClicked(isEditBtnClicked);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    toggleBtns(EDIT);
                }
            });

            // The retry link first completes any pending pull-to-refresh animation. With a
            // connection it repeats the same session-check-or-build path as onResume. Without one
            // it only records haveNet as false and leaves the offline view in place.
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toggleBtns(EDIT);

                    if (mPullRefreshListView != null) {
                        mPullRefreshListView.onRefreshComplete();
                    }

                    if (haveNetConnection()) {
                        haveNet = true;

                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }

                        genericLoad = true;
                        ptrTriggered = false;

                        if (hasInForYouLogin()) {
                            executeSessionChecking();
                        }
                        else {
                            onCreateContentView();
                        }
                        
                        updateAlertView();
                    }
                    else {
                        haveNet = false;
                    }
                }
            });

            setTableHeaderTitle("scheduler");

            // A pull-to-refresh stamps the label with the current time, discards paging state
            // through resetParams and restarts the first page. genericLoad is false after
            // resetParams, but nextDataUrl is empty too, so setupRequest still builds the
            // first-page URL; ptrTriggered then makes onPrePostExecute replace the rows instead of
            // appending.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    String mLabel = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(mLabel);

                    ptrTriggered = true;
                    resetParams();

                    toggleBtns(EDIT);

                    if (task != null) {
                        task.cancel(true);
                    }

                    task = new LoadHistoryTask(genericLoad);
                    task.run(task.setupRequest());
                }
            });

            // The SwipeDetector is registered as the touch listener so both item handlers below
            // can ask whether the gesture that ended on a row was a swipe.
            registerForContextMenu(mListView);
            final SwipeDetector swipeDetector = new SwipeDetector();

            mListView.setOnTouchListener(swipeDetector);
            mListView.setSelector(R.drawable.list_selector);

            mListView.setLongClickable(true);
            // A long press or a swipe offers cancellation. The row's task_name tag picks the
            // server task: "booked" maps to canceluserreservation and "enqueued" to
            // canceluserfromqueue, compared without case; anything else gives an empty task and
            // nothing happens. Returning true consumes the press so the item click handler does
            // not also run.
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {

                    final ImageView iv = (ImageView) view.getTag(R.id.id);
                    final String task;
                    String taskName = (String) view.getTag(R.id.task_name);

                    if (!TextUtils.isEmpty(taskName)) {

                        if (taskName.equalsIgnoreCase("booked")) {
                            task = "canceluserreservation";
                        }
                        else if (taskName.equalsIgnoreCase("enqueued")) {
                            task = "canceluserfromqueue";
                        }
                        else {
                            task = "";
                        }
                    }
                    else {
                        task = "";
                    }

                    // Here the id is read from the cancel icon's tags, while onItemClick reads it
                    // from the row view's tags.
                    final String uniqueId = (String) iv.getTag(R.id.uniqueid);

                    if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(task)) {

                        if (swipeDetector.swipeDetected()) {

                            iv.setVisibility(View.VISIBLE);

                            if (!TextUtils.isEmpty(task)) {
                                onCancelAlert(R.string.text_cancel_alert_title1, R.string.text_cancel_alert_message1, task, uniqueId, iv);
                            }
                        }
                        else {

                            // Without a swipe, the icon is also armed with its plain tag and
                            // task_name tag so that a later tap on it reaches cancelListener,
                            // which reads those two tags.
                            iv.setTag(uniqueId);
                            iv.setVisibility(View.VISIBLE);
                            iv.setTag(R.id.task_name, task);
                            iv.setOnClickListener(cancelListener);

                            if (!TextUtils.isEmpty(task)) {
                                onCancelAlert(R.string.text_cancel_alert_title1, R.string.text_cancel_alert_message1, task, uniqueId, iv);
                            }
                        }
                    }

                    return true;
                }
            });

            // A tap on a row acts only on rows that have both an id and a cancellable status. A
            // swipe opens the cancel dialog; a tap with the cancel icon already showing only arms
            // the icon; otherwise, if the icon is not focused, the row's data opens the booking
            // detail screen.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

                    final ImageView iv = (ImageView) view.getTag(R.id.id);
                    final String task;
                    String taskName = (String) view.getTag(R.id.task_name);

                    if (!TextUtils.isEmpty(taskName)) {

                        if (taskName.equalsIgnoreCase("booked")) {
                            task = "canceluserreservation";
                        }
                        else if (taskName.equalsIgnoreCase("enqueued")) {
                            task = "canceluserfromqueue";
                        }
                        else {
                            task = "";
                        }
                    }
                    else {
                        task = "";
                    }

                    final String uniqueId = (String) view.getTag(R.id.uniqueid);
                    // The adapter item is expected to be the ConcurrentHashMap row built by
                    // parseJSON; it is converted to JSON so the detail launcher can read its
                    // fields by name.
                    final JSONObject mJSONObject = convertMapToJSONObject(mListView.getAdapter().getItem(position));

                    Log("ID: " + uniqueId);
                    Log("TASK NAME: " + task);

                    if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(task)) {

                        if (swipeDetector.swipeDetected()) {

                            iv.setVisibility(View.VISIBLE);

                            onCancelAlert(R.string.text_cancel_alert_title1, R.string.text_cancel_alert_message1, task, uniqueId, iv);
                        }
                        else {

                            if (iv.getVisibility() == View.VISIBLE) {
                                iv.setTag(uniqueId);
                                iv.setTag(R.id.task_name, task);

                                iv.setOnClickListener(cancelListener);
                            }
                            else {

                                if (!iv.isFocused()) {
                                    startBookingDetailViewActivity(mJSONObject);
                                }
                            }
                        }
                    }
                }
            });

            // Loads the next page when the user scrolls to the end. The test first + 1 + visible >
            // total is the same as first + visible >= total, so it holds once the last row is on
            // screen: with 11 rows and 6 visible it holds from first = 5 but not at first = 4.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // When every row fits on screen there is nothing to page toward, so the
                    // loading footer is hidden.
                    if (visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }

                    final boolean loadModeActive = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

                    // A scroll state other than idle is required so layout passes at rest do not
                    // start loads, and isDataLoading blocks a second request while one page is in
                    // flight.
                    if (loadModeActive && !isDataLoading && (mCurrentScrollState != SCROLL_STATE_IDLE)) {

                        // Clearing genericLoad makes the new task follow nextDataUrl and makes
                        // onPrePostExecute append rows instead of replacing them.
                        genericLoad = false;

                        try {

                            if (loadMore && haveNetConnection()) {
                                haveNet = true;

                                try {
                                    final Calendar now = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(now.getTime()));

                                    // A page request starts only while nextDataUrl is neither
                                    // empty nor the "EOF" marker that parseJSON sets on the last
                                    // page. The footer is shown whenever loadMore holds, even if
                                    // no request starts here.
                                    if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {

                                        isDataLoading = true;

                                        if (loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }

                                        loadMoreTask = new LoadHistoryTask(genericLoad);
                                        loadMoreTask.run(loadMoreTask.setupRequest());
                                    }

                                    tableFooter.setVisibility(View.VISIBLE);

                                } catch (RejectedExecutionException e) {
                                    tableFooter.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    tableFooter.setVisibility(View.GONE);
                                }
                            }
                            else {
                                haveNet = false;
                                tableFooter.setVisibility(View.GONE);
                            }
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    mCurrentScrollState = scrollState;

                }
            });

            // The first-page load starts only with a network flag set and no load in progress;
            // otherwise the offline view is shown. A page load still running when a resume arrives
            // therefore sends this path to offlineListView.
            genericLoad = true;
            ptrTriggered = false;

            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                mListView.setVisibility(View.GONE);

                if (loadMoreTask != null) {
                    loadMoreTask.cancel(true);
                }

                executeBookingHistoryLoadTask();
            }
            else {
                offlineListView();
            }

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Resources.NotFoundException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet2) {

    }

    /**
     * Prepares a full reload. The adapter is dropped only when a connection exists, so offline the
     * old rows stay attached. Emptying nextDataUrl makes the next setupRequest build the
     * first-page URL.
     */
    @Override
    public void resetParams() {

        genericLoad = false;
        loadMore = false;

        if ((mAdapter != null && haveNetConnection())) {

            haveNet = true;
            mAdapter.clear();
            mAdapter = null;
        }
        else {
            haveNet = false;
        }

        removePushExtras();
        nextDataUrl = "";
    }

    /**
     * Shows the state view for a failed or empty load: "nodata" when a connection exists (the
     * server answered with nothing usable) and "nonet" otherwise. It also stops the
     * pull-to-refresh spinner.
     */
    @Override
    public void offlineListView() {

        hideProgressDialog();

        haveNet = false;
        mListView.setVisibility(View.GONE);

        if (haveNetConnection()) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
        else {
            handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
        }

        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    protected int getResId(int type) {

        return R.layout.booking_history_view_layout;
    }

    @Override
    public int getRowLayout() {

        return R.layout.booking_history_list_row;
    }

    /**
     * Turns one history response into row maps and updates the paging state. Top-level keys are
     * handled by name without case: an "error" object shows the error dialog on the UI thread,
     * "data" must be an array of objects whose values are read as strings with optString, "next"
     * holds the next page URL, and "deleted" replaces mDeleteSet. Any exception, including a
     * non-JSON body, yields null.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonResponse) {

        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {

            final JSONObject baseObject = new JSONObject(jsonResponse);
            final Iterator<String> iter = baseObject.keys();
            // Reset before the loop so a response without a "next" key ends paging.
            nextDataUrl = "";

            while (iter.hasNext()) {

                final String key = iter.next();

                if (key.equalsIgnoreCase("error")) {

                    if (!baseObject.isNull(key)) {

                        final JSONObject innerObject = baseObject.getJSONObject(key);
                        final String errorCode = innerObject.optString("code");
                        final String errorMessage = innerObject.optString("message");

                        // parseJSON runs on the task thread, so the dialog and banner update are
                        // posted to the UI thread. Rows in the same response are still returned.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                               updateAlertView();
                               onErrorAlert(errorCode, errorMessage);
                            }
                        });
                    }
                }
                else if (key.equalsIgnoreCase("data")) {
                    final JSONArray jArr = baseObject.getJSONArray(key);

                    for (int j = 0; j < jArr.length(); j++) {

                        final JSONObject jsonObject = jArr.getJSONObject(j);
                        final Iterator<String> dataIter = jsonObject.keys();
                        final ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

                        while (dataIter.hasNext()) {
                            final String dataKey = dataIter.next();
                            dataMap.put(dataKey, jsonObject.optString(dataKey));
                        }

                        mDataSet.add(dataMap);
                    }
                }
                else if (key.equalsIgnoreCase("next")) {
                    nextDataUrl = baseObject.optString(key);
                }
                else if (!loadMore && key.equalsIgnoreCase("deleted")) {

                    if (mDeleteSet != null) {
                        mDeleteSet.clear();
                    }

                    final JSONArray deletedArr = baseObject.getJSONArray(key);
                    String deletedKey = "";

                    for (int k = 0; k < deletedArr.length(); k++) {
                        deletedKey = deletedArr.optString(k);
                        mDeleteSet.add(deletedKey);
                    }
                }
            }

            // Paging continues only for a page of 10 or more rows that names a usable next URL.
            // For example, 10 rows with a "next" value set loadMore to true; 9 rows, or 10 rows
            // whose next is empty or "EOF", set loadMore to false and nextDataUrl to "EOF", which
            // stops the scroll listener.
            sizeLimit = mDataSet.size();

            if (sizeLimit > 9) {

                if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                    loadMore = true;
                    ptrTriggered = false;
                }
                else {
                    loadMore = false;
                    nextDataUrl = "EOF";
                }
            }
            else {
                loadMore = false;
                nextDataUrl = "EOF";
            }

            // Every parsed page is also appended to the inherited mOnlineDataSet, and the rows are
            // returned for display.
            mOnlineDataSet.addAll(mDataSet);

            return mDataSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs one history request. The request URL comes from setupRequest and is passed to run; the
     * body is fetched and parsed on the task thread, and the result is applied on the UI thread
     * through onPrePostExecute.
     */
    private class LoadHistoryTask extends AsyncTask {

        /**
         * genericLoad as it was when the task was built. It only decides whether setupRequest may
         * follow nextDataUrl; onPrePostExecute reads the activity's current flags instead.
         */
        private final boolean isGenericLoad;

        LoadHistoryTask(boolean genericLoad) {
            super(BookingHistoryListActivity.this.getActivity(), false);
            this.isGenericLoad = genericLoad;
        }

        @Override
        public String setupRequest() {
            // An empty tokenId is replaced with null before it is concatenated into the URL.
            if (TextUtils.isEmpty(tokenId)) {
                tokenId = null;
            }

            // Page loads from scrolling reuse the server-given next URL exactly as received.
            if (!isGenericLoad && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                return nextDataUrl;
            }

            final String mURL;

            // The first page always asks for bookings from today's date onward, authenticated by
            // the in4u token when that login is configured and by tokenId otherwise.
            if (hasInForYouLogin()) {
                mURL = getBaseUrl("getuserbookings") + "&date=" + TimeDateUtils.getDateToday() + "&in4u_token="
                        + getIn4UToken(mContext);
            }
            else {
                mURL = getBaseUrl("getuserbookings") + "&date=" + TimeDateUtils.getDateToday() + "&token=" + tokenId;
            }

            return mURL;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(final String... urls) {
            Log("URL CALLED: " + urls[0]);
            // Network is checked again on the task thread because the connection may have changed
            // since the request was set up.
            if (haveNetConnection()) {

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(
                        queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

                // A null result (parse failure) and an empty page are handled alike: loading ends
                // and the not-logged-in or no-data view is shown.
                if ((mDataSet != null) && (mDataSet.size() > 0)) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onPrePostExecute(mDataSet);
                        }
                    });
                }
                else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            isDataLoading = false;
                            mPullRefreshListView.onRefreshComplete();
                            if (hasInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                                handleExceptions(mListView, offlineBody, loadingDialog, "not_loggedin_icon");
                            } else {
                                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                            }
                            
                        }
                    });
                }
            }
            else {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        offlineListView();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            super.onPostExecute(v);
        }

        /**
         * Applies a non-empty page on the UI thread. When ptrTriggered or genericLoad is set, the
         * old adapter is discarded so the page replaces the list; otherwise rows are appended to
         * the existing adapter. isDataLoading is cleared at the end even if an exception was
         * printed.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

            hideProgressDialog();

            try {
                if ((mDataSet != null) && (mDataSet.size() > 0)) {

                    if (ptrTriggered || genericLoad) {

                        if (mAdapter != null) {
                            mAdapter.clear();
                            mAdapter = null;
                        }
                    }

                    if (mAdapter == null) {
                        mAdapter = new BookingHistoryArrayAdapter(getActivity(), row, mDataSet);
                    }
                    else {

                        for (final ConcurrentHashMap<String, String> mTempData : mDataSet) {
                            mAdapter.add(mTempData);
                        }
                    }

                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }

                    // The adapter is set again even when rows were only appended.
                    mListView.setAdapter(mAdapter);

                    // On the last page the footer is hidden, and a first-page load also scrolls
                    // back to the top.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);

                        if (genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                }
                else {
                    if (hasInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                        handleExceptions(mListView, offlineBody, loadingDialog, "not_loggedin_icon");
                    } else {
                        handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                    }
                }

                mPullRefreshListView.onRefreshComplete();

                // Once no further page can come, the hidden footer is removed from the list. A
                // failed removal, for example when it was never added, is ignored.
                if ((tableFooter.getVisibility() == View.GONE) && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                    }
                }

                if ((mDataSet != null) && (mDataSet.size() != 0)) {
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    if (hasInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                        handleExceptions(mListView, offlineBody, loadingDialog, "not_loggedin_icon");
                    } else {
                        handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
        }
    }

    /**
     * Handles a tap on an armed cancel icon. It relies on the plain tag holding the id and the
     * task_name tag holding the server task, both set by the row listeners, and opens the same
     * confirm dialog.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v != null) {

                isButtonClicked = true;

                final String uniqueId = (String) v.getTag();
                final String taskName = (String) v.getTag(R.id.task_name);

                Log("ID: " + uniqueId + " TASK: " + taskName);

                if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(taskName)) {
                    onCancelAlert(R.string.text_cancel_alert_title1, R.string.text_cancel_alert_message1, taskName, uniqueId, (ImageView) v);
                }
            }
        }
    };

    /**
     * Copies a row map into a JSONObject, one string value per key. Only a JSONException from put
     * is caught; an item that is not a ConcurrentHashMap of strings throws a ClassCastException to
     * the caller.
     */
    private JSONObject convertMapToJSONObject(Object data) {

        @SuppressWarnings("unchecked")
        final ConcurrentHashMap<String, String> dataMap = (ConcurrentHashMap<String, String>) data;

        final JSONObject jsonObject = new JSONObject();

        final Set<String> keys = dataMap.keySet();

        for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {

            final String key = iterator.next();
            try {

                jsonObject.put(key, dataMap.get(key));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Parses a "yyyy-MM-dd" date in the default locale and time zone and returns
     * Calendar.DAY_OF_WEEK, from 1 (Sunday) to 7 (Saturday). An unparseable string is printed and
     * gives 0.
     */
    private int getWeekDayFromDateString(String date) {

        int weekdayTemp = 0;

        try {
            final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            final Date date2 = dateFormat2.parse(date);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date2);

            weekdayTemp = calendar.get(Calendar.DAY_OF_WEEK);

        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return weekdayTemp;
    }

    /**
     * Opens the detail screen for a row. The id is read from "uniqid" when present and from
     * "uniqueid" otherwise; a missing id or "date" key throws a JSONException, which is printed,
     * and nothing opens.
     */
    private void startBookingDetailViewActivity(JSONObject mJSONObject) {

        try {

            final String uniqueId = (mJSONObject.has("uniqid") ? mJSONObject.get("uniqid") : mJSONObject.get("uniqueid")).toString();
            int temWeekDay = getWeekDayFromDateString(mJSONObject.get("date").toString());
            final String dayOfWeek;

            // DateFormatSymbols.getWeekdays is indexed by the Calendar day constants, so the 1 to
            // 7 value from getWeekDayFromDateString picks the matching local day name.
            dayOfWeek = Utils.capitalizeFirstLetter(new DateFormatSymbols(Locale.getDefault()).getWeekdays()[temWeekDay]);

            if (Utils.isNotEmpty(uniqueId)) {

                final Intent intent1 = new Intent(mContext, BookingDetailActivity.class);
                intent1.putExtra("uniqueid", uniqueId);
                intent1.putExtra("full_detail", true);
                intent1.putExtra("dayOfWeek", dayOfWeek);
                // The same weekday number is sent twice, as an int in selectedDay and as a string
                // in dayPosition.
                intent1.putExtra("selectedDay", temWeekDay);
                intent1.putExtra("defaultLocation", mAppPreference.getString("default_location_id"));
                intent1.putExtra("dayPosition", Integer.toString(temWeekDay));
                intent1.putExtra("isChild", true);

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent1);
            }

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a server error from the history response. The dialog appears only when both code and
     * message are non-empty, and its positive button leads to the in4u login screen.
     */
    protected void onErrorAlert(String code, String message) {

        try {
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {

                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.error_code) + " " + code);
                alert.setMessage(message);
                alert.setIcon(R.drawable.icon_alert);

                alert.setPositiveButton(R.string.login_btn_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startInforYouLoginActivity();
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Called after a successful cancellation to reload the first page. It does nothing while
     * haveNet is false, and the edit button is restored first because the confirm dialog switched
     * to the clear button.
     */
    private void onRefreshContentView(String uniqueId) {

        if (haveNet) {

            toggleBtns(EDIT);

            genericLoad = true;
            ptrTriggered = false;

            executeBookingHistoryLoadTask();
        }
    }

    /**
     * Cancels any running first-page task before starting another, so two first-page results are
     * not applied on top of each other. The new task uses the current genericLoad.
     */
    private void executeBookingHistoryLoadTask() {

        if (task != null) {
            task.cancel(true);
        }

        task = new LoadHistoryTask(genericLoad);
        task.run(task.setupRequest());
    }

    @Override
    public void onBackPressed() {
        
            super.onBackPressed();
    }
    

    /**
     * Asks for confirmation before cancelling. Nothing shows unless the id, the task and the icon
     * are all present. The clear button stays visible while the dialog is open; Cancel hides the
     * icon again and brings back the edit button, and Yes sends the request.
     */
    private void onCancelAlert(int title, int message, final String taskName, final String uniqueId, final ImageView iv) {

        if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(taskName) && iv != null) {
            toggleBtns("");

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(title);
            alert.setMessage(message);

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeBookingRelatedTask(uniqueId, taskName);
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isButtonClicked = false;
                    toggleBtns(EDIT);
                    iv.setVisibility(View.GONE);
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Stops a running history load and any earlier cancel request before posting the new one, so a
     * stale page cannot be applied and only the latest cancel request stays active.
     */
    private void executeBookingRelatedTask(final String uniqueId, final String task) {

        if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(task)) {

            try {
                if (this.task != null) {
                    this.task.cancel(true);
                }

                if (mBookingRelatedTask != null) {
                    mBookingRelatedTask.cancel(true);
                }

                mBookingRelatedTask = new BookingRelatedTask(uniqueId, task, true);
                mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one cancel request. courseUniqueId and task are fixed at construction, the URL comes
     * from setupRequest, and the outcome is judged from parseResponseJSON's single map.
     */
    private class BookingRelatedTask extends AsyncTask {

        private String task, courseUniqueId = "";

        BookingRelatedTask(final String courseUniqueId, final String task, final boolean showDialog) {

            super(BookingHistoryListActivity.this.getActivity(), showDialog, R.string.data_sending_text);
            this.courseUniqueId = courseUniqueId;
            this.task = task;
        }

        @Override
        public String setupRequest() {

            return getBaseUrl("bookingprovider.php?");
        }

        @Override
        protected Void doInBackground(String... urls) {

            // Form fields: userid from resources, the server task, the booking id, and either
            // in4u_token or token, chosen the same way as for the history request.
            final HashMap<String, String> mData = new HashMap<String, String>(4);
            mData.put("userid", getResources().getString(R.string.user_id));
            mData.put("task", task);
            mData.put("booking_id", courseUniqueId);
            if (hasInForYouLogin()) {
                mData.put("in4u_token", getIn4UToken(mContext));
            } else {
                mData.put("token", tokenId);
            }
            if (haveNetConnection()) {

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseResponseJSON(
                        queryRESTurlPost(getActivity(), urls[0], mData, offlineBody, loadingDialog));

                responseMap = new ConcurrentHashMap<String, String>();

                // Only a parsed response leads to UI feedback. Success means the flattened map has
                // no "error" key; otherwise the fixed failure alert is shown. A null parse result
                // or no connection shows nothing.
                if ((mDataSet != null) && (mDataSet.size() > 0)) {
                    responseMap = mDataSet.get(0);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if ((responseMap != null) && !responseMap.containsKey("error")) {
                                onRefreshContentView(courseUniqueId);
                            }
                            else {
                                onCancelAlert(R.string.text_cancel_alert_title3, R.string.text_cancel_alert_message3);
                            }
                        }
                    });
                }
            }

            // Called directly on the task thread, so isButtonClicked is cleared whether or not a
            // request was sent.
            onPrePostExecute(null);

            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

            isButtonClicked = false;
        }
    }

    /**
     * Two-argument overload used for a failed cancellation; it only informs the user and offers a
     * single dismiss button.
     */
    private void onCancelAlert(int title, int message) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Flattens a booking response into a list of exactly one map. A non-null "error" object is
     * stored whole as a string under "error", and each of its fields is also stored trimmed under
     * its own key; a non-null "data" object contributes its fields as strings. For example
     * {"error":{"code":5}} gives the keys error and code. Invalid JSON returns null.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String jsonResponse) {

        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {

            final JSONObject baseObject = new JSONObject(jsonResponse);
            final Iterator<String> iter = baseObject.keys();
            ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

            while (iter.hasNext()) {

                final String key = iter.next();

                if (key.equals("error")) {

                    if (!baseObject.isNull(key)) {

                        final JSONObject innerObject = baseObject.getJSONObject(key);
                        dataMap.put(key, innerObject.toString());
                        final Iterator<String> iter2 = innerObject.keys();

                        while (iter2.hasNext()) {
                            final String errorKey = iter2.next();
                            dataMap.put(errorKey, String.valueOf(innerObject.get(errorKey)).trim());
                        }
                    }
                }
                else if (key.equals("data")) {

                    if (!baseObject.isNull(key)) {

                        final JSONObject jsonObject = baseObject.getJSONObject(key);
                        final Iterator<String> iterDataObject = jsonObject.keys();

                        while (iterDataObject.hasNext()) {
                            final String dataKey = iterDataObject.next();
                            dataMap.put(dataKey, String.valueOf(jsonObject.get(dataKey)));
                        }
                    }
                }
            }

            mDataSet.add(dataMap);

            return mDataSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Swaps the two header buttons. The flag is compared to EDIT without case.
     */
    private void toggleBtns(final String flag) {

        if (clearRows != null && eidtRows != null) {

            if (flag.equalsIgnoreCase(EDIT)) {
                clearRows.setVisibility(View.GONE);
                eidtRows.setVisibility(View.VISIBLE);
            }
            else {
                clearRows.setVisibility(View.VISIBLE);
                eidtRows.setVisibility(View.GONE);
            }
        }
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
     * Cancels every task this screen may have started before the activity is torn down, so none of
     * them posts work to the destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }

        if (task != null) {
            task.cancel(true);
        }
        
        if(taskAuthInforYou != null) {
            taskAuthInforYou.cancel(true);
        }
        
        if(authTask != null) {
            authTask.cancel(true);
        }
        
        if (mBookingRelatedTask != null) {
            mBookingRelatedTask.cancel(true);
        }

        super.onDestroy();
    }
    
    @Override
    public void setVariablesForDataSets() {
        
    }
    
    /**
     * Checks the stored in4u session with a request to the authin4u endpoint. Its response decides
     * whether the screen is built, a silent login is attempted, or the session is wiped.
     */
    private class AuthInForYouTask extends com.zentetix.miacore.core.AsyncTask {

        public AuthInForYouTask(final Context context, final boolean isDialogVisisble) {
            
            super(context, isDialogVisisble);
            
        }

        @Override
        protected Void doInBackground(final String... urls) {
            
            Log("URL CALLED: " + urls[0]);
            // The response is parsed right here on the task thread; UI work in parseJson is posted
            // with runOnUiThread.
            parseJson(queryRESTurl(BaseAppActivity.activity, urls[0], offlineBody, loadingDialog));

            return null;
        }

        @Override
        public String setupRequest() {
           
            return getBaseUrl("authin4u");
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
        }
        
        /**
         * Reads the session-check reply key by key. Only a 404 code or a non-empty token leads to
         * onCreateContentView, directly or after a silent login; a reply with neither leaves the
         * list hidden as onResume left it.
         */
        private void parseJson(String jsonResponse) {
            
            try {
                String username, password;
                JSONObject mObj = new JSONObject(jsonResponse);
                Iterator<String> iter = mObj.keys();
                        
                while(iter.hasNext()) {
                    String key = iter.next();
                    if(key.equalsIgnoreCase("code")) {
                        // 404: session expired, retry with the stored credentials
                        if(mObj.optInt(key) == 404) {
                            username = mAppPreference.getString("inforu_username");
                            password = mAppPreference.getString("inforu_passwrod");
                            
                            Log("USERNAME: " + username);
                            
                            // Without both stored credentials, the session data is wiped and the
                            // screen is built, so updateAlertView then shows the login banner.
                            if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                executeSilentLogin(username, password);
                            } else {
                               resetSession();
                               runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    onCreateContentView();
                                    
                                }
                            });
                            }
                        }
                    } else if(key.equalsIgnoreCase("message")) {
                    } else {
                       // A non-empty token means the session is still valid. It is stored as
                       // auth_success, which isAuthenticatedInForYouLogin reads through
                       // getIn4UToken, and the list is then built.
                       if(key.equalsIgnoreCase("token") ) {
                           String token = mObj.optString(key);
                           if(Utils.isNotEmpty(token)) {
                               mAppPreference.putString("auth_success", token); 
                               runOnUiThread(new Runnable() {

                                   @Override
                                   public void run() {
                                       onCreateContentView();
                                   }
                               });
                           }
                       } 
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Starts the session check. Without a context it does nothing, and without a connection it
     * shows the no-network view instead. Any earlier check is cancelled first.
     */
    private void executeSessionChecking() {

        if (mContext == null)
            return;
        
        if (haveNetConnection()) {

            if (taskAuthInforYou != null)
                taskAuthInforYou.cancel(true);

            taskAuthInforYou = new AuthInForYouTask(mContext, false);
            taskAuthInforYou.run(taskAuthInforYou.setupRequest());

        } else {
            
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }
            });
        }
    }
    
    /**
     * Deletes the stored in4u token, credentials, login status and customer id, and logs whether
     * each key was removed.
     */
    private void resetSession() {
       
        if(mAppPreference != null) {
           boolean tokenRemoved = mAppPreference.removeString("auth_success");
           boolean userNameRemoved = mAppPreference.removeString("inforu_username");
           boolean passwordRemoved = mAppPreference.removeString("inforu_passwrod"); 
           boolean loginStatusRemoved = mAppPreference.removeString("in4u_login_status");
           boolean customerIdremoved = mAppPreference.removeString("customerid");
           
           Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenRemoved);
           Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + userNameRemoved);
           Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordRemoved);
           Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginStatusRemoved);
           Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customerIdremoved);
        }
    }
    
    /**
     * Performs the silent in4u login with the platform AsyncTask and a plain HttpClient, then
     * applies the reply on the UI thread in onPostExecute.
     */
    private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {
        
        private final HashMap<String, String> mData;

        public LoginAuthTask(HashMap<String, String> mData) {
            this.mData = mData; 
        }
        
        /**
         * Posts mData as a form-encoded body and returns the response text. On any failure,
         * including an unknown host, it returns an empty string, and the connection manager is
         * shut down in every case.
         */
        @Override
        protected String doInBackground(String... params) {
            String jsonResult = "";
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            
            try {
                if (mData != null) {
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> entry : mData.entrySet()) {
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    try {
                        HttpResponse response = client.execute(post);
                        jsonResult = EntityUtils.toString(response.getEntity());
                    } catch (UnknownHostException uhe) {
                        uhe.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return jsonResult;
        }
        
        /**
         * Reads the login reply: code 104 wipes the stored session, and a non-empty token saves
         * the credentials and rebuilds the list. The banner is refreshed afterward in every case,
         * including an empty reply.
         */
        @Override
        protected void onPostExecute(String jsonResult) {
            hideProgressDialog();
           if(Utils.isNotEmpty(jsonResult)) {
            JSONObject baseObject;
            try {
                baseObject = new JSONObject(jsonResult);
                Iterator<String> iter = baseObject.keys();
                
                while(iter.hasNext()){
                    String key = iter.next();
                    
                    if(key.equalsIgnoreCase("code")) {
                        
                        int code = baseObject.optInt(key);
                        
                        if(code == 104) {
                            resetSession();
                        }
                        continue;
                    } 
                    
                    if(key.equalsIgnoreCase("message")) {
                        continue;
                    }
                    
                    if(key.equalsIgnoreCase("token")) {
                        final String token = baseObject.optString(key);
                        if(Utils.isNotEmpty(token)) {
                            saveInforUCredentials(token, mData);
                            onCreateContentView();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
           }
           updateAlertView();
        }

    }
    
    /**
     * Logs in again with the stored username and password plus the app id from resources. The task
     * runs on THREAD_POOL_EXECUTOR, so it does not wait behind other tasks on the platform's
     * serial executor. Missing credentials make it return at once, and no connection shows the
     * no-network view.
     */
    private void executeSilentLogin(final String username, final String password) {

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return;

        final HashMap<String, String> mData = new HashMap<String, String>();
        mData.put("usr", username);
        mData.put("pwd", password);
        mData.put("appid", getResources().getString(R.string.user_id));

        try {

            if (haveNetConnection()) {

                if (authTask != null)
                    authTask.cancel(true);

                authTask = new LoginAuthTask(mData);
                authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "https://api.vendor.example/auth/doin4ulogin.php?");

            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the new token, and the username and password when the request map holds both. An
     * empty or null map stores nothing, not even the token.
     */
    private void saveInforUCredentials(String token, HashMap<String, String> mData) {

        if (mData == null || mData.size() <= 0)
            return;
       
            mAppPreference.putString("auth_success", token);

            if (mData.containsKey("usr") && mData.containsKey("pwd")) {
                mAppPreference.putString("inforu_username", mData.get("usr"));
                mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
            }
        
    }
    
    /**
     * Shows the login banner only when an in4u login is configured and no token is stored; both
     * the banner and its button then open the login screen, and the list area switches to the
     * not-logged-in view. In every other case the banner is hidden.
     */
    private void updateAlertView() {
       
        if(inForYouAlertView != null) {
            if(hasInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                inForYouAlertView.setVisibility(View.VISIBLE);
                inForYouAlertView.setAlertMessage(getString(R.string.skip_login_message));
                inForYouAlertView.setButton("inforyou_login", R.string.login_btn_text);
                inForYouAlertView.findViewById(R.id.btn).setClickable(true);
                inForYouAlertView.findViewById(R.id.btn).setOnClickListener(loginListener);
                inForYouAlertView.setOnClickListener(loginListener);
                inForYouAlertView.hideIcon();
                handleExceptions(mListView, offlineBody, loadingDialog, "notloggedin_in4u");
            } else {
                inForYouAlertView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Treats any non-empty in4u token as a valid login; it does not contact the server.
     */
    private boolean isAuthenticatedInForYouLogin() {
        
        return Utils.isNotEmpty(getIn4UToken(mContext));
    }
    
    /**
     * Opens the login screen with all of this screen's intent extras, plus flags asking it only to
     * obtain a token and to treat itself as a child screen.
     */
    private void startInforYouLoginActivity() {
        
        if(mContext != null) {
            Intent intent = new Intent(mContext, new LoginRouter().getLoginClass());
            intent.putExtras(getIntent());
            intent.putExtra("needOnlyToken", true);
            intent.putExtra("isChild", true);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
        }
    }
    
    /**
     * Shared by the banner and its button. It opens the login screen only when the view, the
     * context and the intent are all present; exceptions are printed.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            try {

                if ((view != null) && (mContext != null) && (getIntent() != null)) {
                    startInforYouLoginActivity();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
