/*
 * Shows a list of services in a pull-to-refresh list, filled from a paged REST query and saved to
 * a local database so cached rows can be shown when there is no network. onCreateContentView wires
 * the retry, refresh, tap and scroll listeners and then starts the first ServicesRestTask. The
 * task builds its URL in setupRequest and fetches and parses off the UI thread. It then hands the
 * rows to onPrePostExecute on the UI thread, which replaces or appends adapter rows. The shared
 * flags genericLoad, ptrTriggered, loadMore, haveNet and isDataLoading decide whether a response
 * replaces the list, extends it, or falls back to offlineListView. A category popup refilters the
 * list from the database alone.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class ServicesListActivity extends ZenteTixListActivity {

    /**
     * Adapter behind mListView; null means the next response builds a fresh adapter instead of
     * appending to this one.
     */
    private ServicesArrayAdapter servicesArrayAdapter;
    /**
     * Task for first loads, retries and pull-to-refresh; a running one is cancelled before a new
     * one is started.
     */
    private ServicesRestTask servicesTask;
    /**
     * Task for the next page when scrolling reaches the bottom, kept apart so that paging does not
     * cancel a refresh.
     */
    private ServicesRestTask loadMoreTask;

    /**
     * Attached to the category spinner, which onPrePostExecute shows only when a response spans
     * more than one category.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(ServicesListActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When the extras carry controller_args as a JSON string with a uniqueid, the list is
            // skipped and the detail screen for that id opens at once; a missing key makes get
            // return null and toString throw, which lands in the catch and builds the list
            // instead.
            HashMap controllerExtras = Utils.getBundleValues(this);
            HashMap<String, String> extrasFromString = (HashMap<String, String>) JSONParser.getInstance().parse(controllerExtras.get("controller_args").toString(), HashMap.class);
            String currentId = extrasFromString.get("uniqueid").toString();
            Intent itemTapped = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
            itemTapped.putExtra("uniqueid", currentId); // Passed to next viewcontroller
            itemTapped.putExtra("adMap", adMap);
            itemTapped.putExtra("isChild", true);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(ServicesListActivity.this, itemTapped);
            if (adBools[2] && mManager != null) {
                mManager.requestAdAndShow(2000);
            }
            // Closes this screen so that going back from the detail screen does not land on an
            // empty list.
            finish();
        } catch (Exception e) {
            // The GPS tracker is created before the content view because setupRequest and every
            // adapter created here use it.
            gps = new GPSTracker(this);
            this.onCreateContentView();
            hideProgressDialog();
        }
    }

    @Override
    public void onCreateContentView() {
        setTableHeaderTitle("services");
        try {
            row = getRowLayout();
            if (IPConstants.app_settings.containsKey("app_custom_services_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_services_bg"), true, null);
            }
            // The map button only appears when GPS is wanted and the layout has one.
            if (wantGPS && mappa != null) {
                mappa.setVisibility(View.VISIBLE);
                mappa.setOnClickListener(mapListener);
            }
            if (spinner != null) {
                // Hidden at first; onPrePostExecute decides its visibility once the data shows how
                // many categories there are.
                spinner.setVisibility(View.GONE);
                spinner.setOnClickListener(changeCategoryListener);
            }
            if (isCategorised && mBackButton != null) { // Set on click listener for back button.
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
            }
            tvRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Retry reloads from the first page with the same category; without a
                        // connection it only records the offline state and leaves the current view
                        // as it is.
                        if (haveNetConnection()) {
                            haveNet = true;
                            genericLoad = true;
                            ptrTriggered = false;
                            if (offlineBody != null) {
                                offlineBody.setVisibility(View.GONE);
                            }

                            if (loadingDialog != null) {
                                showProgressDialog();
                            }
                            // Cancel before replacing, so two tasks do not both write into the
                            // adapter.
                            if (servicesTask != null) {
                                servicesTask.cancel(true);
                            }
                            servicesTask = new ServicesRestTask(category_id, genericLoad);
                            servicesTask.run(servicesTask.setupRequest());
                        } else {
                            haveNet = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    try {
                        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        // ptrTriggered makes onPrePostExecute drop the old rows and skip
                        // startActivityByPush; resetParams runs first, so the adapter is cleared
                        // only when online and paging restarts from an empty next page URL.
                        ptrTriggered = true;
                        resetParams();
                        if (servicesTask != null) {
                            servicesTask.cancel(true);
                        }
                        servicesTask = new ServicesRestTask(category_id, genericLoad);
                        servicesTask.run(servicesTask.setupRequest());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    try {
                        // The row id is narrowed to int to look up the unique id; rows without one
                        // are ignored rather than opening a detail screen with no id.
                        String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
                        if (StringUtils.isNotEmpty(uniqueId)) {
                            Intent itemTapped = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
							itemTapped.putExtra("uniqueid", uniqueId); // Pass to next viewcontroller
							itemTapped.putExtra("adMap", adMap);
							itemTapped.putExtra("isChild", true);
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(ServicesListActivity.this, itemTapped);
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000);
							}
                        }
                    } catch (Exception e) { // Just catch all for safety
                        e.printStackTrace();
                    }
                }
            });
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        // When every row already fits on screen there is nothing more to reveal,
                        // so the loading footer is hidden.
                        if (visibleItemCount == totalItemCount) {
                            tableFooter.setVisibility(View.GONE); // Remove the loader only if data is 100% available.
                        }
                        // True once the last row is in view; for example first 10, visible 5 and
                        // total 15 give 16 > 15, while total 17 gives 16 > 17 and stays false.
                        boolean reachedEnd = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

                        // Requiring a non-idle scroll state means onScroll calls made while the
                        // list is at rest request no page, and isDataLoading keeps page requests
                        // to one at a time.
                        if (reachedEnd && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) { // If we reached the end of our page to load new data, request it!
                            // genericLoad false tells onPrePostExecute to append the page instead
                            // of replacing the rows.
                            genericLoad = false;
                            try {
                                if (loadMore && haveNetConnection()) {
                                    haveNet = true;
                                    try {
                                        Calendar now = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                        Date dateAndTime = now.getTime();
                                        tvFooterDate.setText(TimeDateUtils.formatWithLocale2(dateAndTime));
                                        // An empty next URL, or EOF in any case, means there is no
                                        // further page, so no task starts, though the footer is
                                        // still shown with the refreshed time.
                                        if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                            // Set before the task starts and cleared in
                                            // onPrePostExecute once the page is handled, so fast
                                            // scrolling cannot queue duplicate requests.
                                            isDataLoading = true;
                                            if (loadMoreTask != null) {
                                                loadMoreTask.cancel(true);
                                            }
                                            loadMoreTask = new ServicesRestTask(category_id, genericLoad);
                                            try {
                                                // The stored next page URL is run as is, without
                                                // setupRequest adding location or token parameters.
                                                loadMoreTask.run(nextDataUrl);
                                            } catch (RejectedExecutionException ex) {
                                                // Not started, so allow a later page request
                                                isDataLoading = false;
                                                throw ex;
                                            }
                                        }
                                        tableFooter.setVisibility(View.VISIBLE);
                                    } catch (RejectedExecutionException ex) {
                                        // Reached when the executor refused the task, after
                                        // isDataLoading was reset, so the footer loader does not
                                        // stay up.
                                        tableFooter.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        tableFooter.setVisibility(View.GONE);
                                    }
                                } else {
                                    haveNet = false;
                                    tableFooter.setVisibility(View.GONE);
                                }
                            } catch (IllegalStateException ise) {
                                ise.printStackTrace();
                                tableFooter.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Read by onScroll to tell user scrolling from an idle list.
                    mCurrentScrollState = scrollState; // Just a variable to preserve scroll state.
                }
            });

            // The first load after building the view always replaces rows and is not a
            // pull-to-refresh.
            genericLoad = true;
            ptrTriggered = false;
            if (servicesTask != null) {
                servicesTask.cancel(true);
                loadMoreTask.cancel(true);
            }
            // Online and not already loading starts the first page, and the list stays hidden
            // until onPrePostExecute has rows to show; otherwise the cached database rows are
            // shown.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                mListView.setVisibility(View.GONE);
                servicesTask = new ServicesRestTask(category_id, genericLoad);
                servicesTask.run(servicesTask.setupRequest());
            } else {
                offlineListView();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Any failure while wiring the screen shows the nodata state.
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
    }

    @Override
    public void resetParams() {
        // genericLoad false keeps first-load steps in onPrePostExecute, such as hiding offlineBody
        // and jumping to the top, from running; replacement on refresh comes from ptrTriggered
        // instead.
        genericLoad = false;
        loadMore = false;
        // The adapter is dropped only when online, so an offline pull keeps the current rows on
        // screen instead of blanking the list.
        if (servicesArrayAdapter != null && haveNetConnection()) {
            haveNet = true;
            servicesArrayAdapter.clear();
            servicesArrayAdapter = null;
        } else {
            haveNet = haveNetConnection();
        }
        removePushExtras();
        // With an empty next URL the scroll listener starts no page request until a new value is
        // stored.
        nextDataUrl = "";
    }

    @Override
    public void offlineListView() {
        haveNet = false;
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getServices();
            if (cursor.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(cursor);
                servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
                mListView.setAdapter(servicesArrayAdapter);
                servicesArrayAdapter.notifyDataSetChanged();
                // The footer is removed only when it is hidden and no more pages are expected;
                // removal errors are ignored because the footer may already be gone.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception ifneeded) {
                    }
                }
                mListView.setVisibility(View.VISIBLE);
                // The offline toast is shown only for a pull-to-refresh, so a plain offline start
                // shows cached rows silently.
                if (ptrTriggered) {
                    showOfflineToast();
                }
            } else {
                // With no cached rows the message depends on the connection: nodata when online,
                // nonet when offline.
                if (haveNetConnection()) {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
        }
        // Runs after both branches and after the catch, so on every path the cursor is handled,
        // the progress dialog hidden and the refresh spinner stopped.
        Utils.manageCursor(cursor);
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> targetListView) {
    }

    /**
     * Row layout id passed to every ServicesArrayAdapter created here.
     */
    @Override
    public int getRowLayout() {
        return R.layout.services_list_row2;
    }

    /**
     * Scale factor of the display, as reported by DisplayMetrics.
     */
    @Override
    public float getDensity() {
        return getActivity().getResources().getDisplayMetrics().density;
    }
    
    /**
     * One REST fetch of a page of services; its methods read and write the activity's fields
     * directly, and setupRequest builds the first page URL from the intent, GPS and session.
     */
    private class ServicesRestTask extends AsyncTask {

        String categoryName = StringUtils.EMPTY;

        /**
         * Only the id is kept, and setupRequest uses it as the category name in one-tier mode.
         */
        ServicesRestTask(String id, boolean genericLoad) {
            super(getActivity(), false);
            categoryName = id;
        }

        @Override
        protected Void doInBackground(final String... bgArgs) {
            // Mask the session token before logging the URL
            Log("URL CALLED: " + String.valueOf(bgArgs[0]).replaceAll("([?&]token=)[^&]*", "$1***"));
            // Empty until the query returns; parseJSON then turns it into rows.
            String results = StringUtils.EMPTY;
            try {
                if (haveNet) {
                    results = queryRESTurl(getActivity(), bgArgs[0], offlineBody, loadingDialog);
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(results);
                    // Rows reach the UI before the database write below, so the list does not wait
                    // on storage; the same list object is used by both.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPrePostExecute(mDataSet); // runs on UI thread
                        }
                    });
                    // Rows are saved to the app_services table, then the entries held in
                    // mDeleteSet are removed from it.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_services", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_services");
                } else {
                    // Without a network the task makes no query and shows the cached rows on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offlineListView();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Refreshes the list after the background step; a null adapter means no rows have been
            // shown yet.
            if (servicesArrayAdapter != null) {
                servicesArrayAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            try {
                // A null data set means parsing produced nothing, so the cached rows are shown
                // instead.
                if (mDataSet != null) {
                    Logger.onChannel(Channel.DEBUG, "# PRINTING OUT SERVICES LIST ACTIVITY DATA.");
                    for (ConcurrentHashMap<String, String> row : mDataSet) {
                        HashMapUtils.printStringMap(row);
                    }
                    final String DISTINCT_CAT = "category_id";

                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);

                        // Counts distinct category_id values; for example 3, 3, 5 gives two ids
                        // and the spinner shows, while one id or none keeps it hidden.
                        final List<String> ids = new ArrayList<String>(); // Check if this results in a multi-category
                        for (ConcurrentHashMap<String, String> row : mDataSet) {
                            final String catId = row.get(DISTINCT_CAT);
                            if (row.containsKey(DISTINCT_CAT) && catId != null) {
                                if (!ids.contains(catId)) {
                                    ids.add(catId);
                                }
                            }
                        }
                        spinner.setVisibility(ids.size() > 1 ? View.VISIBLE : View.GONE);
                    }

                    // Code 702 marks a disabled user
                    for (int i = 0; i < mDataSet.size(); i++) {
                        ConcurrentHashMap<String, String> row = mDataSet.get(i);
                        // A 702 row stops processing before any rows are added to the list.
                        if (row.containsKey("code") && row.containsKey("message") && row.get("code").compareToIgnoreCase("702") == 0) {
                            handleExceptions(mListView, offlineBody, loadingDialog, "disableduser");
                            return;
                        }
                    }
                    // A pull-to-refresh or a first load throws away the old adapter, so the new
                    // page replaces the rows. Otherwise rows are appended, the last page's too.
                    if (ptrTriggered || genericLoad) {
                        if (servicesArrayAdapter != null) {
                            servicesArrayAdapter.clear();
                            servicesArrayAdapter = null;
                        }
                    }
                    // A new adapter takes the page as its initial rows; an existing one gets each
                    // row added at the end.
                    if (servicesArrayAdapter == null) {
                        servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
                        mListView.setAdapter(servicesArrayAdapter);
                    } else {
                        for (ConcurrentHashMap<String, String> row : mDataSet) {
                            servicesArrayAdapter.add(row);
                        }
                    }
                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    // With no more pages the footer loader is hidden, and a first load scrolls
                    // back to the top row.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);
                        if (genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                } else {
                    offlineListView();
                }
                hideProgressDialog();
                mPullRefreshListView.onRefreshComplete();
                // Same footer removal as in offlineListView, done after the refresh spinner stops.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception ifneeded) {
                    }
                }
                // A page with no rows goes to handleExceptions with nodata instead of making the
                // list visible.
                if (mDataSet != null && mDataSet.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                }
                // Push-driven navigation to the detail screen is tried after normal loads only,
                // never after a pull-to-refresh.
                if (!ptrTriggered) {
                    startActivityByPush(Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                isDataLoading = false;
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
            // Cleared after the success path too, so the scroll listener may request the next
            // page.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            // Returned unchanged when building the URL fails.
            String BASE_URL = "EMPTY";
            try {
                boolean spanner = false;
                // Coordinates are sent only when has_distance is yes in any case; otherwise lat
                // and lng stay 0.
                if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))) {
                    spanner = getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes");
                }
                double my_lat = 0;
                double my_lng = 0;
                if (spanner) {
                    my_lat = gps.getLatitude();
                    my_lng = gps.getLongitude();
                }
                // Built first as a parameter suffix and then prefixed with the base URL below; for
                // example lat 1.5, lng 2.5 and category_id "a b" give getBaseUrl("getservices") +
                // "&category_id=a+b&lat=1.5&lng=2.5".
                BASE_URL = "&lat=" + my_lat + "&lng=" + my_lng;
                if (Utils.hasBundleValue(getIntent(), "location_id")) {
                    if (Utils.getBundleValue(getIntent(), "location_id") != null) {
                        BASE_URL += "&location_id=" + Utils.getBundleValue(getIntent(), "location_id").toString();
                    }
                }
                HashMap userDetails = SessionProvider.sessionManager(getActivity());
                // The token is added only when the session map has more than one entry.
                if (userDetails.size() > 1) {
                    BASE_URL += "&token=" + (String) userDetails.get(UserData.KEY_TOKEN);
                }
                // Outside one-tier mode the filter is category_id when set, else childrens_of with
                // parent_id when break_tree is yes, else no filter at all.
                if (!isOneTier) {
                    if (Utils.isNotEmpty(category_id)) {
                        String encoded = StringUtils.EMPTY;
                        if (category_id != null) {
                            encoded = URLEncoder.encode(category_id, "UTF-8");
                        }
                        BASE_URL = getBaseUrl("getservices") + "&category_id=" + encoded + BASE_URL;
                    } else {
                        if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) { // FOR MULTILEVEL CATEGORIES
                            String encoded = StringUtils.EMPTY;
                            try {
                                if (parent_id != null) {
                                    encoded = URLEncoder.encode(parent_id, "UTF-8");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            BASE_URL = getBaseUrl("getservices") + "&childrens_of=" + encoded + BASE_URL;
                        } else {
                            BASE_URL = getBaseUrl("getservices") + BASE_URL;
                        }
                    }
                } else {
                    // In one-tier mode the localized all-categories label becomes an empty
                    // category parameter, which is still sent.
                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                        categoryName = StringUtils.EMPTY;
                    }
                    BASE_URL = getBaseUrl("getservices") + BASE_URL + "&category=" + URLEncoder.encode(categoryName, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including encoding, yields EMPTY rather than a partial URL.
                BASE_URL = "EMPTY";
            }
            return BASE_URL;
        }
    }

    @Override
    public void setVariablesForDataSets() {
    }

    @Override
    protected void onDestroy() {
        // Requests cancellation of both tasks before the activity is torn down.
        if (servicesTask != null) {
            servicesTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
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
     * Builds the category popup from the saved categories; when it closes with a choice, the list
     * is refiltered from the database without a network call.
     */
    private void showPopup(final ServicesListActivity activity) {
        if (activity != null) {
            try {
                Cursor mCursor = mDatabaseHelper.getServicesCategory();
                window = new CategoryPopup(activity, mCursor);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (window != null) {
                            try {
                                String category = window.getCategory();
                                if (Utils.isNotEmpty(category)) {
                                    // The all-categories label maps to an empty filter, which is
                                    // passed to getServicesFilteredByCategoryName.
                                    String filterCategory = category.equalsIgnoreCase(ServicesListActivity.this.getString(R.string.all_categories)) ? StringUtils.EMPTY : category;
                                    Cursor filterCursor = mDatabaseHelper.getServicesFilteredByCategoryName(filterCategory);
                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filter = converter(filterCursor);
                                    // A null conversion keeps the previous mOnlineDataSet, so the
                                    // list is rebuilt from the last filter.
                                    if (filter != null) {
                                        mOnlineDataSet = filter;
                                    }
                                    // Update ListView!
                                    servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
                                    mListView.setAdapter(servicesArrayAdapter);
                                    Utils.manageCursor(filterCursor);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                Utils.manageCursor(mCursor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
