/*
 * Shows a product list that comes from a REST endpoint, with a local database as the fallback when
 * there is no connection or no data. The first page is requested through setupRequest. Further
 * pages follow the nextDataUrl value while the user scrolls. Pull-to-refresh and the retry button
 * restart from the first page. Two task instances, productsTask for the first page and
 * loadMoreTask for later pages, hand their parsed rows to onPrePostExecute on the UI thread. The
 * shared flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet decide whether those
 * rows replace the list or are appended to it, and whether another page may start.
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

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class EComProductsListActivity.
 */
public final class EComProductsListActivity extends ZenteTixListActivity {

    /**
     * The products task.
     */
    private ProductsRestAsyncTask productsTask;
    /**
     * The load more task.
     */
    private ProductsRestAsyncTask loadMoreTask;

    /**
     * The products array adapter.
     */
    private ProductsArrayAdapter mProductsArrayAdapter;

    /**
     * The change category listener.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        // Opens the category popup. This listener is attached only on an uncategorised list (see
        // the spinner setup in onCreateContentView), so a categorised list never offers this
        // choice.
        @Override
        public void onClick(View v) {

            showPopup(EComProductsListActivity.this);
        }
    };

    /**
     * The first request is started inside onCreateContentView on a background task, so the
     * hideProgressDialog call below runs once the request has been kicked off, not after it
     * completes. onPrePostExecute and offlineListView hide the dialog again when the result
     * arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateContentView();

        hideProgressDialog();
    }

    /***
     * custom implementation of onCreateContentView
     */
    @Override
    public void onCreateContentView() {
        try {
            // Stores the row layout id in the shared row field, which every adapter built later
            // reuses: in offlineListView, in onPrePostExecute and when the category popup closes.
            row = getRowLayout();
            
            // The custom background is loaded only when the app settings map has this key, so a
            // missing setting leaves the default background in place.
            if (IPConstants.app_settings.containsKey("app_custom_product_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
            }

            // The map button appears only when GPS is wanted and the layout actually has the view.
            if (wantGPS && mappa != null) {
                mappa.setVisibility(View.VISIBLE);
                mappa.setOnClickListener(mapListener);
            }
            
            // The spinner is made visible here only on an uncategorised list.
            // setCategoryIconVisibility can also show it later, after a load, once the database
            // holds more than one category.
            if (null != spinner && !isCategorised) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            }

            // A categorised list gets a back button instead of the category spinner.
            if (isCategorised && null != mBackButton) {
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.setOnClickListener(backListener);
            }

            // The retry button restarts a first-page load only when a connection exists. It sets
            // genericLoad to true and ptrTriggered to false, so onPrePostExecute rebuilds the
            // list. Without a connection it only records haveNet as false and the current offline
            // view stays as it is.
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    try {

                        if (haveNetConnection()) {
                            haveNet = true;
                            genericLoad = true;
                            ptrTriggered = false;

                            if (null != offlineBody) {
                                offlineBody.setVisibility(View.GONE);
                            }

                            if (null != loadingDialog) {

                                showProgressDialog();
                            }

                            // Any running first-page task is cancelled before the field is
                            // replaced, so the old task is not left running without a reference.
                            if (null != productsTask) {
                                productsTask.cancel(true);
                            }

                            productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                            productsTask.run(productsTask.setupRequest());
                        } else {
                            haveNet = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            setTableHeaderTitle("products");

            // On pull-to-refresh the last-updated label is first stamped with the current
            // abbreviated date and time. Paging state is then cleared, both tasks are cancelled
            // and the first page is requested again.
            mPullRefreshListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                        @Override
                        public void onRefresh(final PullToRefreshBase<ListView> refreshView) {

                            final String label = DateUtils.formatDateTime(
                                    getApplicationContext(),System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME |DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                            // Update the LastUpdatedLabel
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                            // ptrTriggered makes onPrePostExecute treat the result as a new list.
                            // It also makes offlineListView show the offline toast. resetParams
                            // sets genericLoad to false, so ptrTriggered is the only thing marking
                            // this load as a replacement.
                            ptrTriggered = true;

                            resetParams();

                            if (null != productsTask) {
                                productsTask.cancel(true);
                            }

                            if (null != loadMoreTask) {
                                loadMoreTask.cancel(true);
                            }

                            // genericLoad is false at this point because resetParams just cleared
                            // it. The constructor ignores the flag anyway; onPrePostExecute reads
                            // the shared fields when the result arrives.
                            productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                            productsTask.run(productsTask.setupRequest());
                        }
                    });

            // A tap opens the detail screen, resolved by name through the Controller factory. The
            // intent carries the product unique id, adMap and isChild set to true. An empty unique
            // id does nothing. Any exception, including ItemNotFoundException, is only printed,
            // and no navigation happens.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View arg1, final int pos,
                        final long id) {

                    try {

                        // The list row id is narrowed to int with NumberUtils.safeLongToInt before
                        // it is looked up.
                        String unique_id = getUniqueId(NumberUtils.safeLongToInt(id));

                        if (StringUtils.isNotEmpty(unique_id)) {
                            Intent objIntent = new Intent(EComProductsListActivity.this, Factory
                                    .of(Controller.class).getControllerClass(
                                            "ProductDetailAdvancedViewController"));

                            objIntent.putExtra("uniqueid", unique_id);
                            objIntent.putExtra("adMap", adMap);

                            objIntent.putExtra("isChild", true);

                            // The three argument strings are resolved in stages. First they are
                            // read from this activity's intent. If controller_args is present, it
                            // is parsed as a JSON map, and its context_args and legacy_args
                            // entries replace the values read from the intent. Any value that is
                            // still null falls back to the copy saved in AppPreference. Each
                            // non-null value is then put on the new intent and saved again.
                            Object ctrlArgs = null, ctxArgs = null, lgcyArgs = null;
                            LinkedTreeMap tempMap = null;
                            String backupCtrlArgs, backupCtxArgs, backupLgcyArgs;

                            try {
                                ctrlArgs = Utils.getBundleValue(getActivity().getIntent(),
                                        "controller_args");
                                ctxArgs = Utils.getBundleValue(getActivity().getIntent(),
                                        "context_args");
                                lgcyArgs = Utils.getBundleValue(getActivity().getIntent(),
                                        "legacy_args");

                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
                                                + (ctrlArgs != null ? ctrlArgs.toString() : "<null>"));
                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
                                                + (ctxArgs != null ? ctxArgs.toString() : "<null>"));
                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
                                                + (lgcyArgs != null ? lgcyArgs.toString() : "<null>"));
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            try {

                                // For example, if controller_args is {"context_args":"x"}, ctxArgs
                                // becomes "x". lgcyArgs becomes null because the map has no such
                                // key, even if the intent carried one, and it then falls back to
                                // the stored preference. If parsing fails, tempMap stays null,
                                // both get calls throw and are caught, and the values read from
                                // the intent are kept.
                                if (ctrlArgs != null) {
                                    try {
                                        tempMap = (LinkedTreeMap) JSONParser.getInstance().parse(ctrlArgs.toString(),
                                                LinkedTreeMap.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        ctxArgs = tempMap.get("context_args");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        lgcyArgs = tempMap.get("legacy_args");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
                                                + (ctrlArgs != null ? ctrlArgs.toString() : "<null>"));
                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
                                                + (ctxArgs != null ? ctxArgs.toString() : "<null>"));
                                Logger.onChannel(
                                        Channel.DEBUG,
                                        "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
                                                + (lgcyArgs != null ? lgcyArgs.toString() : "<null>"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // These fallbacks let a screen opened without arguments reuse the
                            // values that the previous navigation saved at the steps below.
                            if (null == ctrlArgs) {
                                backupCtrlArgs = AppPreference.getInstance(
                                        EComProductsListActivity.this).getString("controller_args");
                                ctrlArgs = backupCtrlArgs;
                            }

                            if (null == ctxArgs) {
                                backupCtxArgs = AppPreference.getInstance(EComProductsListActivity.this)
                                        .getString("context_args");
                                ctxArgs = backupCtxArgs;
                            }

                            if (null == lgcyArgs) {
                                backupLgcyArgs = AppPreference.getInstance(EComProductsListActivity.this)
                                        .getString("legacy_args");
                                lgcyArgs = backupLgcyArgs;
                            }

                            // Saving every forwarded value means the preference fallbacks above
                            // always hold the arguments of the most recent product opened.
                            if (ctrlArgs != null) {
                                Logger.onChannel(Channel.DEBUG,
                                        "# BASEAPPACTIVITY : PASSING IN controller_args : "
                                                + ctrlArgs.toString());

                                Utils.copyBundleValue("controller_args", ctrlArgs.toString(), objIntent);
                                AppPreference.getInstance(EComProductsListActivity.this).putString(
                                        "controller_args", ctrlArgs.toString());
                            }

                            if (ctxArgs != null) {
                                Logger.onChannel(Channel.DEBUG,
                                        "# BASEAPPACTIVITY : PASSING IN context_args : "
                                                + ctxArgs.toString());

                                Utils.copyBundleValue("context_args", ctxArgs.toString(), objIntent);
                                AppPreference.getInstance(EComProductsListActivity.this).putString(
                                        "context_args", ctxArgs.toString());
                            }

                            if (lgcyArgs != null) {
                                Logger.onChannel(Channel.DEBUG,
                                        "# BASEAPPACTIVITY : PASSING IN legacy_args : "
                                                + lgcyArgs.toString());

                                Utils.copyBundleValue("legacy_args", lgcyArgs.toString(), objIntent);
                                AppPreference.getInstance(EComProductsListActivity.this).putString(
                                        "legacy_args", lgcyArgs.toString());
                            }

                            // The ad is requested only after the detail screen has been started,
                            // and only when ad slot index 2 is enabled and an ad manager exists.
                            EComProductsListActivity.this.startActivity(objIntent);

                            if (adBools[2] && null != mManager) {
                                mManager.requestAdAndShow(2000L);
                            }
                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The scroll listener drives paging. onScrollStateChanged records the scroll state so
            // that onScroll starts a page only while the list is moving, not when onScroll fires
            // with the list idle.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                    mCurrentScrollState = scrollState;
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem,
                        final int visibleItemCount, final int totalItemCount) {

                    boolean loadMore = false;

                    try {

                        // When every item fits on screen there is nothing to scroll to, so the
                        // footer is hidden.
                        if (visibleItemCount == totalItemCount) {
                            tableFooter.setVisibility(View.GONE);
                        }

                        // This is true exactly when the last item is in view. For example, with 20
                        // items and 8 visible, firstVisibleItem 12 gives 12+1+8=21>20, so a page
                        // loads. firstVisibleItem 11 gives 20, which is not greater than 20, so
                        // nothing loads, because item 19 is still off screen.
                        if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
                            loadMore = true;
                        }

                        // isDataLoading stops a second page from starting while one is in flight.
                        // It is set just before loadMoreTask starts and cleared at the end of
                        // onPrePostExecute.
                        if (loadMore && isDataLoading == false) {

                            if (mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                                // genericLoad false tells onPrePostExecute to keep the current
                                // adapter and append rows instead of rebuilding the list.
                                genericLoad = false;

                                try {

                                    // This is the activity's loadMore field, not the local
                                    // variable of the same name. resetParams clears it, and paging
                                    // is then off until it is set again.
                                    if (EComProductsListActivity.this.loadMore && haveNetConnection()) {
                                        haveNet = true;

                                        try {
                                            // The footer shows the current time, formatted with
                                            // the device configuration locale.
                                            final Calendar todScalendar = Calendar
                                                    .getInstance(getApplication().getResources()
                                                            .getConfiguration().locale);
                                            tvFooterDate.setText(TimeDateUtils
                                                    .formatWithLocale2(todScalendar.getTime()));

                                            // An empty nextDataUrl, or "EOF" in any letter case,
                                            // means there is no further page. resetParams empties
                                            // it, so no page loads right after a refresh.
                                            if (Utils.isNotEmpty(nextDataUrl)
                                                    && nextDataUrl.equalsIgnoreCase("EOF") == false) {
                                                isDataLoading = true;

                                                if (null != loadMoreTask) {
                                                    loadMoreTask.cancel(true);
                                                }

                                                loadMoreTask = new ProductsRestAsyncTask(category_id,
                                                        genericLoad);
                                                // Later pages use the URL exactly as nextDataUrl
                                                // holds it, not one built by setupRequest, so the
                                                // category and coordinates come from that URL.
                                                loadMoreTask.run(nextDataUrl);
                                            }

                                            tableFooter.setVisibility(View.VISIBLE);
                                        } catch (RejectedExecutionException rejectedException) {
                                            tableFooter.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            tableFooter.setVisibility(View.GONE);
                                        }
                                    } else {
                                        haveNet = false;
                                        tableFooter.setVisibility(View.GONE);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    tableFooter.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The initial load starts as a generic first-page load. Both tasks are cancelled
            // first, in case this method runs again while earlier tasks are still alive.
            genericLoad = true;
            ptrTriggered = false;

            if (null != productsTask) {
                productsTask.cancel(true);
            }

            if (null != loadMoreTask) {
                loadMoreTask.cancel(true);
            }

            productsTask = new ProductsRestAsyncTask(category_id, genericLoad);

            // haveNet keeps whatever value it held before this method ran, since nothing here
            // checks the connection. When it is false, or a load is already in progress, cached
            // rows from the database are shown instead of a request being sent.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                // The list stays hidden until onPrePostExecute decides between showing it and
                // showing the "nodata" state.
                mListView.setVisibility(View.GONE);
                productsTask.run(productsTask.setupRequest());
            } else {
                offlineListView();
            }
        } catch (NumberFormatException npe) {
            npe.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Resources.NotFoundException np) {
            np.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Exception e) {
            e.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
    }

    /**
     * Prepares a pull-to-refresh load. Both paging flags are cleared and nextDataUrl is emptied,
     * which keeps scroll paging off. The adapter is dropped only when a connection exists, so
     * onPrePostExecute builds a fresh one. Offline, the current rows are kept on screen.
     */
    @Override
    public void resetParams() {
        genericLoad = false;
        loadMore = false;

        if (haveNetConnection()) {
            haveNet = true;
            if (null != mProductsArrayAdapter) {
                mProductsArrayAdapter.clear();
                mProductsArrayAdapter = null;
            }
        } else {
            haveNet = false;
        }

        removePushExtras();

        nextDataUrl = "";
    }

    /**
     * Fills the list from the local database, filtered by category_id, or with an empty filter
     * when there is no category. The cursor is converted twice: once into mOfflineDataSet and once
     * for the new adapter.
     */
    @Override
    public void offlineListView() {

        haveNet = false;

        try {
            final Cursor pCur;
            if (Utils.isNotEmpty(category_id)) {
                pCur = mDatabaseHelper.getFilteredProductsExt(category_id);
            } else {
                pCur = mDatabaseHelper.getFilteredProductsExt("");
            }

            // An empty cursor shows the "nodata" state if the device is online and the "nonet"
            // state if it is not.
            if (pCur.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);

                /** store off line data set **/
                mOfflineDataSet = converter(pCur);

                mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(pCur),
                        wantGPS, haveNet, gps);

                mListView.setAdapter(mProductsArrayAdapter);

                // The footer is removed only when it is hidden and paging is off, and a failure to
                // remove it is only printed.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mListView.setVisibility(View.VISIBLE);

                // The offline toast appears only when the user pulled to refresh, not on the
                // initial load or a retry.
                if (ptrTriggered) {
                    showOfflineToast();
                }
            } else {

                if (haveNetConnection()) {

                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {

                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }
            }

            // The cursor is handed to Utils.manageCursor only after both conversions have read it.
            Utils.manageCursor(pCur);

            setCategoryIconVisibility();
        } catch (Exception e) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            e.printStackTrace();
        }
        // These two calls run even after a failure, so the progress dialog and the pull-to-refresh
        // animation always stop.
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Left empty: rows are placed into the list by onPrePostExecute and offlineListView instead.
     */
    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {
    }

    @Override
    public void setVariablesForDataSets() {
    }
    /***
     * @return the layout used for a product row
     */
    @Override
    public int getRowLayout() {
       return R.layout.products_list_row2;
    }

    /***
     * AsyncTask to fetch data from REST server
     */
    private class ProductsRestAsyncTask extends AsyncTask {

        /**
         * The category to load.
         */
        String category_id = "";

        /**
         * Instantiates a new products rest async task.
         * 
         * @param _category_id
         *            the category
         * @param flag
         *            the generic load flag (not used)
         */
        ProductsRestAsyncTask(final String _category_id, boolean flag) {
            // The constructor flag is ignored. The category is captured when the task is built, so
            // setupRequest uses the value that category_id had at construction time.
            super(getActivity(), false);
            this.category_id = _category_id;
        }

        @Override
        protected Void doInBackground(final String... urls) {

            // Only urls[0] is used, so every caller passes exactly one URL.
            Log("URL CALLED: " + urls[0]);

            try {

                // Offline, the task fetches nothing and posts offlineListView to the UI thread
                // instead.
                if (haveNet) {

                    final String builder = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);

                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(builder);

                    // The adapter update is posted to the UI thread before the database write
                    // below, so the list can show new rows before the cache is updated.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            onPrePostExecute(mDataSet);
                        }
                    });

                    // The parsed rows are written to the app_products table on this background
                    // thread, and then the rows in the shared mDeleteSet are removed from the same
                    // table.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_products");
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            offlineListView();
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure in fetching, parsing or storing is reported as the "nonet" state.
                e.printStackTrace();
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }

            return null;
        }

        /**
         * After the task finishes, the category spinner is shown if the database now holds more
         * than one category.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            setCategoryIconVisibility();
        }

        /**
         * Process result data.
         * 
         * @param dataSet
         *            the data set
         */
        @Override
        public void onPrePostExecute(
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

            // The result replaces the list when it comes from a refresh or a generic load. A
            // pull-to-refresh (ptrTriggered true, genericLoad false) gives true. A scroll page
            // (both false) gives false, so its rows are appended. The initial load and a retry set
            // genericLoad to true.
            final boolean isNewList = ptrTriggered || genericLoad;
            try {
                /** placing dataSet contents into ListView **/
                if (dataSet != null) {

                    if (isNewList) {
                        // ptrTriggered is cleared here so that the next scroll page is appended
                        // rather than treated as another refresh.
                        ptrTriggered = false;
                        if (mProductsArrayAdapter != null) {
                            mProductsArrayAdapter.clear();
                            mProductsArrayAdapter = null;
                        }
                    }
                    /*
                     * creating listAdapter for managing incoming data from
                     * server
                     */
                    if (mProductsArrayAdapter == null) {

                        // A new adapter is created when none exists: on a new list, or after
                        // resetParams dropped it. Otherwise each row is added to the existing
                        // adapter one by one.
                        mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, dataSet,
                                wantGPS, haveNet, gps);
                        /** set the list adapter to the products list view **/
                        mListView.setAdapter(mProductsArrayAdapter);
                    } else {

                        for (final ConcurrentHashMap<String, String> temp1 : dataSet) {

                            mProductsArrayAdapter.add(temp1);
                        }
                    }

                    if (genericLoad)
                        offlineBody.setVisibility(View.GONE);

                    // With paging off, the footer is hidden. A generic load also scrolls back to
                    // the first row.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);

                        if (genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                }// dataSet != null

                // The refresh animation and the dialog stop whether or not data arrived.
                mPullRefreshListView.onRefreshComplete();
                hideProgressDialog();

                // The footer is removed only when it is hidden and paging is off. Errors from the
                // removal are ignored.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {

                    }
                }

                // A null result or an empty first page or refresh hides the list and shows the
                // "nodata" state, even when an adapter was just set.
                if (dataSet == null || (dataSet.size() == 0 && isNewList)) {
                    mListView.setVisibility(View.GONE);
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isDataLoading = false;
            }

            // isDataLoading is cleared on every path, including after an exception, which lets
            // scroll paging start again.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {

            // The local copy is URL-encoded without changing the task's own category_id field.
            String category_id = this.category_id;

            // The coordinates stay 0.0 unless the intent extra has_distance equals "yes" in any
            // case. Without it, the URL ends with "&lat=0.0&lng=0.0".
            double lat = 0.0;
            double lng = 0.0;

            String url = null;
            try {
                if (getIntent().hasExtra("has_distance")
                        && Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                        && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                    lat = gps.getLatitude();
                    lng = gps.getLongitude();
                }

                // category_id takes priority. If it is empty, break_tree equal to "yes" together
                // with a parent_id gives a childrens_of filter. Otherwise there is no filter.
                // Values are encoded as UTF-8 form data, so a category "A B" is sent as
                // "&category_id=A+B".
                if (Utils.isNotEmpty(category_id)) {

                    category_id = URLEncoder.encode(category_id, "UTF-8");

                    url = getBaseUrl("getproductsext") + "&category_id=" + category_id + "&lat=" + lat + "&lng="
                            + lng;
                } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes")
                        && Utils.isNotEmpty(parent_id)) {
                    // This local parent_id hides the activity field of the same name, which is why
                    // the field is read through EComProductsListActivity.this.
                    String parent_id = URLEncoder.encode(EComProductsListActivity.this.parent_id, "UTF-8");

                    url = getBaseUrl("getproductsext") + "&childrens_of=" + parent_id + "&lat=" + lat + "&lng="
                            + lng;
                } else {
                    url = getBaseUrl("getproductsext") + "&lat=" + lat + "&lng=" + lng;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url = "";
            }
            return url;
        }

    }

    /**
     * Both tasks are cancelled before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if(productsTask  != null) {
            productsTask.cancel(true);
        }

        if(loadMoreTask   != null) {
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
     * Show popup.
     * 
     * @param activity
     *            the activity
     */
    private void showPopup(EComProductsListActivity activity) {

        // A null activity opens no popup. The popup is built from the category cursor, and that
        // cursor is handed to Utils.manageCursor once the popup has been constructed.
        if (null != activity) {
            try {
                final Cursor pCur = mDatabaseHelper.getProductsExtCategory("0");

                window = new CategoryPopup(activity, pCur);

                window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    // When the popup closes, the list is rebuilt from the local database only,
                    // with no server request. Choosing the "all categories" label maps to an empty
                    // filter. An empty choice leaves the list unchanged.
                    @Override
                    public void onDismiss() {
                        if (null != window) {
                            try {
                                if (Utils.isNotEmpty(window.getCategory())) {
                                    String category = window.getCategory().equalsIgnoreCase(getString(R.string.all_categories))
                                            ? "" : window.getCategory();
                                    final Cursor pCur = mDatabaseHelper.getFilteredProductsExt(category);
                                    mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row,
                                            converter(pCur), wantGPS, haveNet, gps);
                                    mListView.setAdapter(mProductsArrayAdapter);

                                    Utils.manageCursor(pCur);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                Utils.manageCursor(pCur);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * Shows the category spinner when more than one product category exists
     */
    private void setCategoryIconVisibility() {
        // The spinner is only ever shown by this method, never hidden. It appears when the
        // category query returns more than one row, the list is uncategorised and the spinner view
        // exists.
        if (null != mDatabaseHelper) {
            final Cursor pCur = mDatabaseHelper.getProductsExtCategory("");

            Log("COUNT: " + pCur.getCount());

            if (null != pCur && pCur.getCount() > 1) {
                if (!isCategorised && null != spinner) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }

            Utils.manageCursor(pCur);
        }
    }

}//end of the class
