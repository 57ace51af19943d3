/*
 * Shows the app's locations. On start it either forwards straight to one location's detail screen,
 * when the controller arguments carry a location_id, or builds the list screen. The list screen
 * runs a LocationsLoadTask, which builds a feed URL from GPS coordinates and intent extras and
 * fetches and parses it off the UI thread. It hands the rows to onPrePostExecute on the UI thread
 * and then saves them to the local database; without a connection, offlineListView fills the list
 * from that database instead. Pull-to-refresh, the retry button and scrolling to the end start
 * further tasks, and the shared flags genericLoad, ptrTriggered, loadMore and isDataLoading decide
 * whether rows replace or extend the adapter. A flattened copy of the rows, ds_data, is stored in
 * ObjectStore and passed to the map screen, and a category popup filters the stored rows locally.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the locations, loaded from the remote feed when online or from the
 * local database when offline.
 */
public final class LocationsListActivity extends ZenteTixListActivity {
    /*
	 * Tasks
	 */
    private LocationsLoadTask locationsTask, loadMoreTask;
    /**
     * Adapter for the listview
     */
    private LocationsPOIArrayAdapter locationsArrayAdapter;

    /**
     * Plain-map copy of the rows on screen, rebuilt from each feed result and in onResume. It is
     * written to ObjectStore under "ds_data" and copied into the intent for the map screen.
     */
    private ArrayList<HashMap<String, Object>> ds_data = null;

    /**
     * Create the instance; opens the location detail directly when the
     * controller arguments carry a location_id
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in this block sends control to the catch, which builds the list screen
        // instead; a missing controller_args or location_id, or JSON that fails to parse, all end
        // there. With a location_id present, the activity forwards to the detail screen and
        // finishes.
        try {
            HashMap mHash = Utils.getBundleValues(this);
            HashMap mHash_controllerArgs =
                    (HashMap) JSONParser.getInstance().parse(mHash.get("controller_args").toString(),
                            HashMap.class);
            // Calling toString on a missing key throws NullPointerException, which is the usual
            // route to the list-building catch below.
            String location_id = mHash_controllerArgs.get("location_id").toString();
            Intent intent;
            // The detail screen class is looked up by controller name. The item click listener
            // sends the same three extras.
            intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
            intent.putExtra("uniqueid", location_id);
            intent.putExtra("adMap", adMap);
            intent.putExtra("isChild", true);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            // adBools[2] gates an ad request with the argument 2000L when leaving for a detail
            // screen; the item click runs the same check.
            if(adBools[2] && mManager != null) {
                mManager.requestAdAndShow(2000L);
            }
            // The forwarding activity closes itself, so it is not left on the back stack without a
            // list.
            finish();

        } catch(Exception e) {
            // The tracker is created before the content view because every adapter built here
            // receives gps and the map listener reads its coordinates.
            gps = new GPSTracker(this);
            onCreateContentView();
            hideProgressDialog();
        }
    }

    /**
     * Contents of the activity
     */
    @Override
    public void onCreateContentView() {
        // Wires the listeners for retry, refresh, item click and paging, then starts the first
        // load or falls back to the database. Each exception is only logged, so the screen stays
        // as far as setup got.
        try {
			/*
			 * Variables assignment
			 */
            this.row = getRowLayout();
            if(IPConstants.app_settings.containsKey(
                    "app_custom_locations_bg")) { // set background image if exists
                bgContainer.loadImage(
                        IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
            }

            // sets the mappa and spinner
            if(wantGPS && mappa != null) {
                // The map button is shown only when wantGPS is set, since its listener sends the
                // tracker's coordinates to the map screen.
                mappa.setVisibility(View.VISIBLE);
                mappa.setOnClickListener(mapListener);
            } else if(mappa != null) {
                mappa.setVisibility(View.GONE);
            }
            if(spinner != null) {
                // The category spinner starts hidden. onPrePostExecute shows it once a feed
                // carries more than one distinct category_id, and tapping it opens the category
                // popup.
                spinner.setVisibility(View.GONE);
                spinner.setOnClickListener(changeCategoryListener);
            }

            // sets the back button if categorised
            if(isCategorised && mBackButton != null) {
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.setOnClickListener(backListener);
            }

            // sets the onRetry action
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        // Retry starts a fresh full load. genericLoad true makes onPrePostExecute
                        // replace the adapter and jump to the top, and ptrTriggered false keeps
                        // offlineListView from showing its refresh toast.
                        genericLoad = true;
                        ptrTriggered = false;
                        if(offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if(loadingDialog != null) {
                            showProgressDialog();
                        }

                        // haveNet is refreshed here because the adapters and the offline handling
                        // read it later.
                        if(haveNetConnection()) {
                            haveNet = true;
                        } else {
                            haveNet = false;
                        }
                        // The previous task is cancelled before the field is reassigned, since
                        // once replaced it could no longer be reached to cancel.
                        if(locationsTask != null) {
                            locationsTask.cancel(true);
                        }
                        locationsTask =
                                new LocationsLoadTask(category_id, genericLoad);
                        try {
                            locationsTask.run(locationsTask.setupRequest());
                        } catch(RejectedExecutionException re) {
                            re.printStackTrace();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

			/*
			 * Listeners
			 */
            // sets the table header
            setTableHeaderTitle("locations");

            // sets the pull-to-refresh behaviour
            mPullRefreshListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // The last-updated label is the current date and time, abbreviated by
                            // DateUtils for the device locale.
                            String label =
                                    DateUtils.formatDateTime(getApplicationContext(),
                                            System.currentTimeMillis(),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                            // Update the LastUpdatedLabel
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                            // ptrTriggered makes onPrePostExecute drop the old adapter and lets
                            // offlineListView show its toast. resetParams also sets genericLoad to
                            // false, so the refresh skips the offline-body, map-button and
                            // scroll-to-top handling of a first load.
                            ptrTriggered = true;
                            resetParams();
                            if(locationsTask != null) {
                                locationsTask.cancel(true);
                            }
                            locationsTask =
                                    new LocationsLoadTask(category_id, genericLoad);

                            try {
                                locationsTask.run(locationsTask.setupRequest());
                            } catch(RejectedExecutionException re) {
                                re.printStackTrace();
                            }
                        }
                    });

            // sets the behaviour on listitem click
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        // The row id from the adapter, not the position, is narrowed to int and
                        // resolved to the location's unique id. ItemNotFoundException from that
                        // lookup is only logged.
                        String uniqueID =
                                getUniqueId(NumberUtils.safeLongToInt(arg3));

                        // Rows without a unique id open nothing.
                        if(StringUtils.isNotEmpty(uniqueID)) {
                            Intent intent;
                            intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass(
                                            "LocationDetailAdvancedViewController"));
                            intent.putExtra("uniqueid", uniqueID);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(
                                            LocationsListActivity.this, intent);

                            if(adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000L);
                            }
                        }
                    } catch(ItemNotFoundException e) {
                        e.printStackTrace();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            });

            // sets the scroll behaviour
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    /** Check if the last view is visible **/
                    if(visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }
                    // True exactly when the last row is on screen. With 12 rows and 3 visible,
                    // first=8 gives 8+1+3=12, which is not above 12; first=9 (rows 9 to 11
                    // visible) gives 13, which is.
                    final boolean lastItemReached =
                            firstVisibleItem + 1 + visibleItemCount > totalItemCount;

                    // Paging starts only while the list is scrolling or flinging, not on onScroll
                    // calls made at rest or during layout, and not while another page is loading.
                    if(lastItemReached && !isDataLoading
                            && mCurrentScrollState != SCROLL_STATE_IDLE) {
                        // genericLoad false marks this as a further page, so onPrePostExecute
                        // appends to the adapter instead of replacing it.
                        genericLoad = false;
                        try {
                            // A page is fetched only when loadMore is true and the device is
                            // online; resetParams clears loadMore.
                            if(loadMore
                                    && haveNetConnection()) {
                                haveNet = true;
                                try {
                                    Calendar c =
                                            Calendar.getInstance(getApplication()
                                                    .getResources()
                                                    .getConfiguration().locale);
                                    tvFooterDate
                                            .setText(TimeDateUtils
                                                    .formatWithLocale2(c
                                                            .getTime()));
                                    // nextDataUrl holds the next page's URL. An empty value or the
                                    // value EOF means there is no page to request.
                                    if(Utils.isNotEmpty(nextDataUrl)
                                            && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                        // Set before the task starts so further onScroll calls
                                        // during the load can't start duplicate requests;
                                        // onPrePostExecute clears it.
                                        isDataLoading = true;
                                        if(loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }
                                        loadMoreTask =
                                                new LocationsLoadTask(
                                                        category_id,
                                                        genericLoad);
                                        try {
                                            // A further page uses nextDataUrl as it stands instead
                                            // of setupRequest.
                                            loadMoreTask.run(nextDataUrl);
                                        } catch(RejectedExecutionException re) {
                                            re.printStackTrace();
                                        }

                                    }
                                    tableFooter.setVisibility(View.VISIBLE);
                                } catch(RejectedExecutionException re) {
                                    re.printStackTrace();
                                    tableFooter.setVisibility(View.GONE);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    tableFooter.setVisibility(View.GONE);
                                }
                            } else {
                                // no connection
                                haveNet = false;
                                tableFooter.setVisibility(View.GONE);
                            }
                        } catch(IllegalStateException ise) {
                            ise.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }

                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Kept for the scroll-state check in onScroll.
                    mCurrentScrollState = scrollState;
                }
            });

            // on first creation
            genericLoad = true;
            ptrTriggered = false;

            // Any task started by an earlier call is cancelled before new ones are created.
            if(locationsTask != null) {
                locationsTask.cancel(true);
            }
            if(loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }

            // genericLoad was just set to true, so this depends only on haveNet as already set and
            // on no load being in progress. Otherwise the list is filled from the database.
            if(haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                // The list stays hidden until onPrePostExecute makes it visible for a non-empty
                // result.
                mListView.setVisibility(View.GONE);
                locationsTask = new LocationsLoadTask(category_id, genericLoad);
                try {
                    locationsTask.run(locationsTask.setupRequest());
                } catch(RejectedExecutionException re) {
                    re.printStackTrace();
                }
            } else {
                // await for connection
                offlineListView();
            }
        } catch(NumberFormatException nf) {
            nf.printStackTrace();
        } catch(Resources.NotFoundException rn) {
            rn.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // Asks for the location permission group after the list is set up. A failure here is
            // logged and does not affect the list.
            PermissionManager.getInstance().buildRequest(activity,
                    new String[]{
                            // can be specific permission or permission-group
                            "android.permission-group.LOCATION"
                    }, new ResponseCallback() {
                        @Override
                        public void onResponseReady(ArrayList<String> forRequestList,
                                                    ArrayList<Permission> grantedList,
                                                    ArrayList<Permission> deniedList) {
                            if(grantedList.size() > 0) {
                                // permission granted

                            } else if(deniedList.size() > 0) {
                                // permission denied
                            }
                        }
                    });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRowLayout() {
        // Row layout used by every adapter in this activity.
        return R.layout.locations_list_row;
    }

    /**
     * onClick mappa
     */
    private View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            // The map screen opens only with a connection; offline, a toast is shown instead.
            if(haveNetConnection()) {
                haveNet = true;
                try {
                    // The tracker is created on demand if it is not yet set.
                    if(gps == null) {
                        gps = new GPSTracker(getActivity());
                    }

                    Intent intent =
                            new Intent(getActivity(), LocationsOnMapActivity.class);
                    // The map receives the current coordinates, the table name, the rows in
                    // ds_data and any category extra this list was opened with.
                    intent.putExtra("CurLat", gps.getLatitude());
                    intent.putExtra("CurLng", gps.getLongitude());
                    intent.putExtra("table", "app_locations");
                    Utils.copyBundleValue("ds_data", ds_data, intent);

                                if(getIntent().hasExtra("category")) {
                                    intent.putExtra("category",
                                            getIntent().getStringExtra("category"));
                                }

                                Utils.copyBundleValue("isChild", true, intent);
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(
                                                LocationsListActivity.this, intent);

                } catch(Exception e) {
                    e.printStackTrace();
                }

            } else {
                // no connection
                haveNet = false;
                showOfflineToast3();
            }

        }

    };

    @Override
    public void resetParams() {
        // Resets paging state before a refresh. With genericLoad and loadMore false, the next
        // result is not treated as a first load, and no further page is fetched until loadMore is
        // true again.
        genericLoad = false;
        loadMore = false;
        // The adapter is dropped only when online. Offline, the rows on screen stay until a new
        // adapter is set.
        if(haveNetConnection()) {
            haveNet = true;
            if(locationsArrayAdapter != null) {
                locationsArrayAdapter.clear();
                locationsArrayAdapter = null;
            }
        } else {
            // no connection
            haveNet = false;
        }
        // A pending rowSpace offset greater than 1 is applied once by scrolling and then cleared.
        if(rowSpace > 1) {
            mListView.scrollBy(0, rowSpace);
            rowSpace = 0;
        }
        removePushExtras();

        // Clearing nextDataUrl stops the scroll listener from requesting a page until a new URL is
        // stored.
        nextDataUrl = "";
    }

    @Override
    protected void onDestroy() {
        // Cancellation is requested for both tasks because their callbacks touch this activity's
        // views and database helper.
        if(locationsTask != null) {
            locationsTask.cancel(true);
        }
        if(loadMoreTask != null) {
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

    private void showPopup(LocationsListActivity pActivity) {

        if(pActivity != null) {
            {
                try {

                    // The popup's categories come from the local database, not the feed.
                    Cursor categoryCursor = DBHelperExtended.getLocationsCategory(mDatabaseHelper);

                    window = new CategoryPopup(pActivity, categoryCursor);
                    window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if(window != null) {
                                try {
                                    // The chosen label filters the stored locations by category
                                    // name, and the all-categories label is turned into an empty
                                    // name. An empty selection leaves the list unchanged.
                                    String cat = window.getCategory();
                                    if(Utils.isNotEmpty(cat)) {
                                        if(cat.equalsIgnoreCase(
                                                getString(R.string.all_categories))) {
                                            cat = "";
                                        }

                                        Cursor filteredCursor =
                                                mDatabaseHelper
                                                        .getLocationsFilteredByCategoryName(
                                                                cat);

                                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> temp =
                                                converter(filteredCursor);
                                        // If conversion returns null, the previous mOnlineDataSet
                                        // is kept and the adapter is rebuilt from those rows.
                                        if(temp != null) {
                                            mOnlineDataSet = temp;
                                        }
                                        // The filtered rows get a new adapter built with the
                                        // current haveNet and gps values.
                                        locationsArrayAdapter =
                                                new LocationsPOIArrayAdapter(getActivity(),
                                                        row, mOnlineDataSet, wantGPS,
                                                        haveNet, gps);
                                        locationsArrayAdapter.setActivity(LocationsListActivity.this);
                                        mListView.setAdapter(locationsArrayAdapter);
                                        // The filtered cursor goes to manageCursor only after
                                        // converter has copied its rows into the data set.
                                        Utils.manageCursor(filteredCursor);
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    Utils.manageCursor(categoryCursor);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * on back pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		/*
		 * Stops GPS from running
		 */
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // gps is used only when wantGPS is set. Any exception, including a null tracker, is
            // logged and the key still reaches super.
            if(wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /*
         * Stops the GPS from running (doesnt stops the progressdialog)
         */
        if((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
            // HOME also stops the tracker, and returning true marks the event as handled, so
            // super.onKeyDown never sees it.
            if(wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds ds_data from the adapter's data set and stores it
     */
    @Override
    protected void onResume() {
        // The ObjectStore copy is refreshed on each resume from whatever the adapter holds. Unlike
        // onPrePostExecute, no class-marker map is appended, so the stored list has exactly one
        // map per row.
        super.onResume();
        // Without an adapter, the stored ds_data is left as it was.
        if(locationsArrayAdapter != null) {
            ds_data = new ArrayList<HashMap<String, Object>>();
            for(ConcurrentHashMap<String, String> m : locationsArrayAdapter
                    .getmDataSet()) {

                HashMap<String, Object> mapa = new HashMap<String, Object>();
                // Each ConcurrentHashMap row is copied entry by entry into a HashMap<String,
                // Object>, the form that is stored and passed on.
                Set<?> set = m.entrySet();
                Iterator<?> i = set.iterator();
                while(i.hasNext()) {
                    Map.Entry mEntry = (Map.Entry) i.next();
                    mapa.put((String) mEntry.getKey(), mEntry.getValue());
                }
                ds_data.add(mapa);
            }
            ObjectStore objStore = new ObjectStore(this);
            objStore.store("ds_data", ds_data);
        }
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>>

                                         results) {

    }

    @Override
    public void setVariablesForDataSets() {

    }

    /**
     * Loads the locations from the remote feed and puts them in the list view
     *
     */
    private class LocationsLoadTask extends AsyncTask {
        /**
         * Category id given at construction; the URL itself is built by setupRequest from the
         * intent extras.
         */
        private String category_id = "";

        LocationsLoadTask(String category_id, boolean genericLoad) {
            // The task is bound to getActivity(), which is the tab parent when the intent asks for
            // it.
            super(getActivity(), false);
            this.category_id = category_id;
        }

        private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result;

        @Override
        protected Void doInBackground(String... params) {

            // params[0] is the URL: from setupRequest on a first load, retry or refresh, or
            // nextDataUrl for a further page.
            Logger.onChannel(Channel.DEBUG,
                            "#################### LocationsListActivity : URL CALLED: "
                                    + params[0]);
            try {
                // Connectivity is checked again on the worker thread, since it may have changed
                // after the task was started.
                if(haveNetConnection()) {
                    // queryRESTurl receives offlineBody and loadingDialog along with the URL. The
                    // parsed rows feed both the list and the database.
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet =
                            parseJSON(queryRESTurl(
                                    getActivity(), params[0], offlineBody, loadingDialog));

                    // The rows go to the UI thread before the database write, so the list appears
                    // without waiting for it to finish. result is set there too, for the log line
                    // in onPostExecute.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result = mDataSet;
                            onPrePostExecute(mDataSet);
                        }
                    });

                    // The fetched rows are written into app_locations, then the rows in mDeleteSet
                    // are deleted from it; both steps run on the worker thread.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations",
                            "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    // no network - let's take data from SQLite
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offlineListView();
                        }
                    });

                }

            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog shown here is hidden again by onPostExecute, onPrePostExecute or
            // offlineListView, whichever runs first.
            showProgressDialog();

        }

        @Override
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            // result is null on the offline path, and when the fetch failed before the rows were
            // posted; then nothing is logged.
            if(result != null) {
                Logger.onChannel(Channel.DEBUG,
                                "#################### LocationsListActivity : FINITO : "
                                        + result.size());
            }

            hideProgressDialog();
        }

        @Override
        public void onPrePostExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMap) {
            ObjectStore objStore = new ObjectStore(LocationsListActivity.this);

            if(resultMap != null) {
                // ds_data is rebuilt from each non-null result, so after a further page it holds
                // only that page's rows.
                ds_data = new ArrayList<HashMap<String, Object>>();
                for(ConcurrentHashMap<String, String> m : resultMap) {

                    HashMap<String, Object> mapa = new HashMap<String, Object>();
                    Set<?> set = m.entrySet();
                    Iterator<?> i = set.iterator();
                    while(i.hasNext()) {
                        Map.Entry mEntry = (Map.Entry) i.next();
                        mapa.put((String) mEntry.getKey(), mEntry.getValue());
                    }
                    ds_data.add(mapa);

                }
                // A final map holding only a class entry is appended. For 3 feed rows, ds_data
                // gets 4 maps, the last being {class=LocationsListActivity}.
                HashMap<String, Object> mapa = new HashMap<String, Object>();
                mapa.put("class", "LocationsListActivity");
                ds_data.add(mapa);
                objStore.store("ds_data", ds_data);
            }

            try {
                if(resultMap != null) {
                    if(spinner != null) {
                        spinner.setVisibility(View.GONE);
                        // Collects the distinct category ids of the feed
                        List<String> list = new ArrayList<String>();

                        // Counts distinct non-null category_id values. For ids 3, 3 and 7 the list
                        // becomes [3, 7], size 2, so the spinner shows; a single category keeps it
                        // hidden.
                        for(ConcurrentHashMap<String, String> xmlMap : resultMap) {
                            if(xmlMap.containsKey("category_id")) {
                                if(xmlMap.get("category_id") != null
                                        && !list.contains(xmlMap.get("category_id"))) {
                                    list.add(xmlMap.get("category_id"));
                                }
                            }
                        }
                        spinner.setVisibility(list.size() > 1 ? View.VISIBLE
                                : View.GONE);
                    }

                    // A refresh or a first load discards the current adapter so the new rows
                    // replace the old ones. A further page keeps it and takes the append branch.
                    if((ptrTriggered || genericLoad)&& locationsArrayAdapter != null) {
                        locationsArrayAdapter.clear();
                        locationsArrayAdapter = null;
                    }

                    if(locationsArrayAdapter == null) { // first creation

                        // The new adapter is built directly on resultMap with the current wantGPS,
                        // haveNet and gps values.
                        locationsArrayAdapter =
                                new LocationsPOIArrayAdapter(getActivity(), row,
                                        resultMap, wantGPS, haveNet, gps);
                        mListView.setAdapter(locationsArrayAdapter);

                    } else {// then loadmore(s)
                        // Rows of a further page, the last one included, are appended to the
                        // existing adapter, which keeps the list's scroll position.
                        for(ConcurrentHashMap<String, String> xmlMap : resultMap) {
                            locationsArrayAdapter.add(xmlMap);
                        }
                    }
                    // Only a first load hides the offline body and resets the map button; a
                    // refresh or a further page leaves both as they are.
                    if(genericLoad) {
                        offlineBody.setVisibility(View.GONE);

                        if(mappa != null && wantGPS) {
                            mappa.setVisibility(View.VISIBLE);
                        } else if(mappa != null) {
                            mappa.setVisibility(View.GONE);
                        }
                    }
                    locationsArrayAdapter.setActivity(LocationsListActivity.this);
                    // When loadMore is false, the footer is hidden, and a first load also jumps to
                    // the top row.
                    if(!loadMore) {
                        tableFooter.setVisibility(View.GONE);
                        if(genericLoad) {
                            mListView.setSelection(0);
                        }
                    }

                }
                hideProgressDialog();
                mPullRefreshListView.onRefreshComplete();

                // Once paging is off, a hidden footer is detached from the list; a failure to
                // remove it is only logged.
                if(tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // A null or empty result shows the nodata state through handleExceptions.
                // Otherwise the list hidden before the first load is made visible.
                if(resultMap == null || resultMap.size() == 0) {
                    // (HANDLE EXCEPTION)
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    mListView.setVisibility(View.VISIBLE);

                }
            } catch(Exception e) {
                e.printStackTrace();
                isDataLoading = false;
            }
            // isDataLoading is cleared on every exit from this method, including after an
            // exception above, so the scroll listener can request the next page.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {

            try {
                // getGPS supplies latitude at index 0 and longitude at index 1. Each is turned
                // into a decimal string and URL-encoded, so 45.5 and 9.2 give &lat=45.5&lng=9.2.
                double[] gpsCoords = getGPS();
                String gpsUrl =
                        "&lat=" + URLEncoder.encode("" + gpsCoords[0], "UTF-8") + "&lng="
                                + URLEncoder.encode("" + gpsCoords[1], "UTF-8");

                // hasExtras2 needs category_type together with category, category_id or parent_id.
                // Only then is the URL built from the category name.
                boolean hasExtras =
                        (getIntent().hasExtra("category")
                                || getIntent().hasExtra("category_id")
                                || getIntent().hasExtra(
                                "parent_id"));
                boolean hasExtras2 =
                        hasExtras && getIntent().hasExtra("category_type");
                String breakTree = "";
                String parent_id = "";

                String cat_ID =
                        getIntent().hasExtra("category_id") ? getIntent().getStringExtra(
                                "category_id") : "";

                String cat = getIntent().hasExtra("category") ? getIntent().getStringExtra(
                        "category")
                        : "";

                breakTree =
                        getIntent().hasExtra("break_tree") ? getIntent().getStringExtra(
                                "break_tree") : "";

                parent_id =
                        getIntent().hasExtra("parent_id") ? getIntent().getStringExtra(
                                "parent_id") : "";

                // Without hasExtras2, a non-empty category_id wins. For example, category_id 12
                // gives the base URL plus &category_id=12 and then the GPS part.
                if(!hasExtras2) { // controls the extras
                    if(Utils.isNotEmpty(cat_ID)) {
                        String output = "";
                        output = URLEncoder.encode(cat_ID,
                                "UTF-8");
                        return getBaseUrl("getlocations") + "&category_id="
                                + output + gpsUrl;
                    }
                    // the child feed only has a parent_id
                    if(Utils.isNotEmpty(breakTree)
                            && breakTree.equalsIgnoreCase("yes")
                            && Utils.isNotEmpty(parent_id)) {
                        // Reached only when break_tree equals yes in any case and parent_id is
                        // non-empty; the children of that parent are requested with
                        // &childrens_of=. If encoding fails, output stays empty.
                        String output = "";
                        try {
                            output = URLEncoder.encode(parent_id, "UTF-8");
                        } catch(UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return getBaseUrl("getlocations") + "&childrens_of="
                                + output + gpsUrl;
                    }
                    // With neither a category_id nor a child request, only the GPS parameters are
                    // added.
                    return getBaseUrl("getlocations") + gpsUrl;

                } else {

                    // The category name is sent as &category=, and the all-categories label is
                    // sent as an empty value.
                    String finalGPS = "";
                    finalGPS =
                            gpsUrl
                                    + "&category="
                                    + URLEncoder.encode(cat.equalsIgnoreCase(getString(
                                            R.string.all_categories))
                                            ? ""
                                            : cat, "UTF-8");
                    return getBaseUrl("getlocations") + finalGPS;
                }
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Returned when UTF-8 encoding throws in the branches above.
            return "EMPTY";
        }
    }

    @Override
    public Activity getActivity() {
        // When the intent has fromParent equal to YES in any case, the tab parent is returned and
        // used for intents and tasks; otherwise the activity field is returned.
        if(getIntent() != null && getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("YES")) {
            return (TabGroupActivity) getParent();
        }
        return activity;
    }

    @Override
    public void offlineListView() {
        // Adapters built here receive haveNet false.
        haveNet = false;

        /* data Selection */

        Cursor locationsCursor;
        // The cursor is chosen by precedence: a one-tier category name (with the all-categories
        // label mapped to an empty name), else category_id, else every stored location.
        if(isOneTier && Utils.isNotEmpty(categoryName)) {
            if(categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                categoryName = "";
            }
            locationsCursor = mDatabaseHelper.getLocationsFilteredByCategoryName(categoryName);
        } else if(Utils.isNotEmpty(category_id)) {
            locationsCursor =
                    mDatabaseHelper.getLocationsFilteredByCategoryId(category_id);
        } else {
            locationsCursor = mDatabaseHelper.getLocations();
        }

        /*
         * (populates the list)
         */
        if(locationsCursor.getCount() > 0) {
            // With stored rows, the offline body is hidden and the converted rows get a new
            // adapter.
            offlineBody.setVisibility(View.GONE);
            mOfflineDataSet = converter(locationsCursor);
            locationsArrayAdapter =
                    new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet,
                            wantGPS, haveNet, gps);
            locationsArrayAdapter.setActivity(LocationsListActivity.this);

            mListView.setAdapter(locationsArrayAdapter);

            // removing the footer
            if(tableFooter.getVisibility() == View.GONE && !loadMore) {
                // A failure to remove the footer is ignored here.
                try {
                    mListView.removeFooterView(tableFooter);
                } catch(Exception e) {

                }
            }
            mListView.setVisibility(View.VISIBLE);

            // a toast for the pull to refresh
            if(ptrTriggered) {
                // Only a pull-to-refresh reports that stored data is shown.
                showOfflineToast();
            }

        } else {

            // handling the exception
            if(haveNetConnection()) {
                // (HANDLE EXCEPTION)
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            } else {
                // (HANDLE EXCEPTION)
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
        }

        // Whatever the outcome, the dialog is hidden, the cursor goes to manageCursor after
        // converter has read it, and the pull-to-refresh spinner is stopped. An empty cursor shows
        // the nodata message when online and nonet when offline.
        hideProgressDialog();
        Utils.manageCursor(locationsCursor);
        mPullRefreshListView.onRefreshComplete();
    }

    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the category popup built from the database.
            showPopup(LocationsListActivity.this);
        }
    };
}
