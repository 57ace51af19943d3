/*
 * Shows a scrolling list of products fetched from a REST endpoint, using a local database as cache
 * and as an offline fallback. onCreateContentView wires the retry, pull-to-refresh, item-click and
 * scroll listeners, then starts a ProductsRestAsyncTask whose setupRequest builds the query URL.
 * The task parses the response, hands it to onPrePostExecute on the UI thread and then writes it
 * to the app_products table. Scrolling to the end starts a second task on nextDataUrl whose rows
 * are appended, while a refresh or full load replaces the adapter. The flags genericLoad,
 * ptrTriggered, loadMore, haveNet and isDataLoading are shared between the listeners and the tasks
 * and decide which of these paths runs; without a connection, offlineListView fills the list from
 * the cached rows.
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
 * List screen for products; the list widgets, flags and database helper it uses come from
 * ZenteTixListActivity.
 */
public final class ProductsListActivity extends com.zentetix.miacore.core.ZenteTixListActivity {

    /**
     * Null until the first result or cached cursor arrives; resetParams, a refresh or a full load
     * sets it back to null so the next result builds a fresh adapter.
     */
    private ProductsArrayAdapter mProductsArrayAdapter;
    /**
     * productsTask does full loads and refreshes, and loadMoreTask does paging, so each can be
     * cancelled without stopping the other.
     */
    private ProductsRestAsyncTask productsTask, loadMoreTask;
    /**
     * Filled from the location_id intent extra by setupRequest and offlineListView, and used to
     * filter both the request and the cached rows.
     */
    private String location_id = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, listeners and first load are all set up here, so onCreate adds nothing
        // beyond the superclass.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        try {
            row = getRowLayout();
    
            // apply background image
            if (IPConstants.app_settings.containsKey("app_custom_product_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
            }
    
            if (wantGPS && mappa != null) {
                mappa.setVisibility(View.VISIBLE);
                mappa.setOnClickListener(mapListener);
            }
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            }
    
            tvRetry.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(final View v) {
                    try {
                        // Retrying only goes ahead when a connection exists; otherwise just
                        // haveNet is cleared and the offline panel stays as it is.
                        if (haveNetConnection()) {
                            haveNet = true;
                            // genericLoad true marks this as a full load, so onPrePostExecute
                            // replaces the adapter and scrolls to the top instead of appending.
                            genericLoad = true;
                            ptrTriggered = false;
    
                            if (offlineBody != null)
                                offlineBody.setVisibility(View.GONE);
    
                            if (loadingDialog != null)
                                showProgressDialog();
    
                            // A running full load is cancelled first so that an older, slower
                            // response cannot overwrite the new one.
                            if (productsTask != null)
                                productsTask.cancel(true);
    
                            productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                            productsTask.run(productsTask.setupRequest());
                        } else {
                            haveNet = false;
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
    
            });
    
            setTableHeaderTitle("products");
    
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
    
                @Override
                public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                    final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    
                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    
                    // ptrTriggered makes onPrePostExecute replace the adapter even though
                    // resetParams has just set genericLoad to false, and makes offlineListView
                    // show its toast when it falls back.
                    ptrTriggered = true;
    
                    // resetParams clears nextDataUrl, so paging stays off until a later response
                    // supplies a new next page.
                    resetParams();
    
                    if (productsTask != null)
                        productsTask.cancel(true);
    
                    // Any paging request is cancelled too, because its rows would otherwise be
                    // appended to the refreshed list.
                    if (loadMoreTask != null)
                        loadMoreTask.cancel(true);
    
                    productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                    productsTask.run(productsTask.setupRequest());
    
                }
            });
    
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(final AdapterView<?> av, final View view, final int position, final long id) {
                    try {
                        // The row id is narrowed to int to look up the product's unique id; an
                        // empty result opens nothing.
                        final String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));
    
                        if (StringUtils.isNotEmpty(uniqueid)) {
    
    
                            // The detail screen class is looked up by controller name through the
                            // factory, and the ad map and isChild flag are passed along.
                            final Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ProductDetailViewController"));
                            i.putExtra("uniqueid", uniqueid);
                            i.putExtra("adMap", adMap);
                            i.putExtra("isChild", true);
    
                            startActivity(i);
    
                            // adBools[2] gates the ad request made after opening the detail
                            // screen.
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000L);
                            }
    
                        }
                    } catch (final ItemNotFoundException i) {
                        i.printStackTrace();
                    } catch (final Exception i) {
                        i.printStackTrace();
                    }
                }
            });
    
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
    
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    try {
                        // When every row fits on screen there is nothing to page, so the loading
                        // footer is hidden.
                        if (visibleItemCount == totalItemCount)
                            tableFooter.setVisibility(View.GONE);
    
                        // True once the last row is on screen: with firstVisibleItem 12,
                        // visibleItemCount 8 and totalItemCount 20, 12 + 1 + 8 = 21 > 20, whereas
                        // with firstVisibleItem 10 the sum is 19 and no paging starts.
                        final boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
    
                        if (loadMore && !isDataLoading) {
                            // onScroll also fires while the list is idle, for example right after
                            // the adapter is set, so paging starts only during an actual scroll.
                            if (mCurrentScrollState != SCROLL_STATE_IDLE) {
                                // genericLoad false marks the result as a page to append.
                                genericLoad = false;
                                try {
                                    // The field loadMore is named through the outer class because
                                    // the local loadMore above hides it.
                                    if (ProductsListActivity.this.loadMore && haveNetConnection()) {
                                        haveNet = true;
    
                                        try {
                                            final Calendar mCal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
    
                                            tvFooterDate.setText(TimeDateUtils.formatWithLocale2(mCal.getTime()));
    
                                            // "EOF" in nextDataUrl, like an empty value, means no
                                            // further page exists.
                                            if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                                // isDataLoading is set before the task starts so
                                                // that further scroll events do not start a second
                                                // request; onPrePostExecute, or the error path in
                                                // doInBackground, clears it.
                                                isDataLoading = true;
                                                if (loadMoreTask != null)
                                                    loadMoreTask.cancel(true);
    
                                                loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
                                                loadMoreTask.run(nextDataUrl);
                                            }
    
                                            // The footer is shown whenever this branch is reached,
                                            // even when no next page exists.
                                            tableFooter.setVisibility(View.VISIBLE);
                                        } catch (final RejectedExecutionException e) {
                                            tableFooter.setVisibility(View.GONE);
                                        } catch (final Exception e) {
                                            tableFooter.setVisibility(View.GONE);
                                        }
                                    } else {
                                        haveNet = false;
                                        tableFooter.setVisibility(View.GONE);
                                    }
                                } catch (final IllegalStateException i) {
                                    i.printStackTrace();
                                    tableFooter.setVisibility(View.GONE);
                                }
                            }
    
                        }
    
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
    
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    mCurrentScrollState = scrollState;
                }
    
            });
    
            // The first load is always a full load and never counts as a pull-to-refresh.
            genericLoad = true;
            ptrTriggered = false;
    
            if (productsTask != null)
                productsTask.cancel(true);
    
            if (loadMoreTask != null)
                loadMoreTask.cancel(true);
    
            // haveNet is read as the superclass left it, so a device seen as offline goes straight
            // to the cached rows.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                // The list stays hidden until onPrePostExecute shows it with data.
                mListView.setVisibility(View.GONE);
                productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                productsTask.run(productsTask.setupRequest());
            } else {
                offlineListView();
            }
        } catch (final NumberFormatException n) {
            n.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (final Resources.NotFoundException no) {
            no.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (final Exception e) {
            e.printStackTrace();
            hideProgressDialog();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
    }

    @Override
    public void resetParams() {
        genericLoad = false;
        loadMore = false;
        if (haveNetConnection()) {
            haveNet = true;
            if (mProductsArrayAdapter != null) {
                mProductsArrayAdapter.clear();
                mProductsArrayAdapter = null;
            }
        } else {
            haveNet = false;
        }
        removePushExtras();
        // Clearing nextDataUrl stops scroll paging until a response sets a new next page.
        nextDataUrl = "";
    }

    @Override
    public void setVariablesForDataSets() {}

    @Override
    public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {}

    /**
     * Main task that handles products
     */
    private class ProductsRestAsyncTask extends AsyncTask {

        /**
         * Hides the activity's category_id so that the request uses the value captured when the
         * task was created.
         */
        private String category_id = "";

        ProductsRestAsyncTask(final String category_id, final boolean genericLoad) {
            super(getActivity(), false);
            this.category_id = category_id;
        }

        @Override
        public String setupRequest() {
            try {
                // Coordinates stay 0.0 unless the has_distance extra is "yes" in any letter case,
                // so the URL then carries "&lat=0.0&lng=0.0".
                double lat = 0.00d, lng = 0.00d;
                if (getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                        && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                    lat = gps.getLatitude();
                    lng = gps.getLongitude();
                }
    
                if (getIntent().getBooleanExtra("isInternalLink", false)) {
                    location_id = getIntent().getStringExtra("location_id");
                    // location_id goes into the URL as read from the intent, without URL encoding.
                    return getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng + "&location_id=" + location_id;
                } else if (Utils.isNotEmpty(category_id)) {
                    // URLEncoder turns characters such as spaces into form encoding, so a category
                    // "Hot Food" is sent as "Hot+Food".
                    final String encoded_category_id = URLEncoder.encode(category_id, "UTF-8");
                    return getBaseUrl("getproducts") + "&category_id=" + encoded_category_id + "&lat=" + lat + "&lng=" + lng;
                } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
                    String encodedParent = "";
                    try {
                        // If encoding fails, encodedParent stays empty and the childrens_of
                        // parameter is sent with no value.
                        encodedParent = URLEncoder.encode(parent_id, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return getBaseUrl("getproducts") + "&childrens_of=" + encodedParent + "&lat=" + lat + "&lng=" + lng;
                } else {
                    return getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Reached only when encoding the category id fails, in which case the request URL is
            // empty.
            return "";
        }

        @Override
        protected Void doInBackground(final String... params) {
            // params[0] is the URL passed to run, either from setupRequest or from nextDataUrl
            // when paging.
            Log("URL CALLED: " + params[0]);

            try {
                if (haveNet) {
                    // Fetching and parsing run on the background thread; parseJSON returns the
                    // rows that are shown and cached.
                    final CopyOnWriteArrayList mDataSet = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));

                    // The list update is posted to the UI thread before the database writes below,
                    // so rows appear without waiting for the cache to be saved.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onPrePostExecute(mDataSet);
                        }

                    });

                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");

                    // After the new rows are stored, the entries in mDeleteSet are removed from
                    // app_products.
                    mDatabaseHelper.deleteData(mDeleteSet, "app_products");
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            offlineListView();
                        }

                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // On failure isDataLoading is cleared on the UI thread so that scroll paging can
                // try again, and the "nonet" panel is shown.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        isDataLoading = false;
                        handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                    }

                });
            }

            return null;
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
            try {
                if (mDataSet != null) {
                    // A pull to refresh or a full load replaces the adapter. A paging result, the
                    // last page included, is appended.
                    if ((ptrTriggered || genericLoad) && mProductsArrayAdapter != null) {
                        mProductsArrayAdapter.clear();
                        mProductsArrayAdapter = null;
                    }

                    // A null adapter here means either the first result or a replaced list, so a
                    // new adapter is built from mDataSet; otherwise the rows are appended one by
                    // one.
                    if (mProductsArrayAdapter == null) {
                        mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
                        mListView.setAdapter(mProductsArrayAdapter);
                    } else for (final ConcurrentHashMap<String, String> mMap : mDataSet) {
                        mProductsArrayAdapter.add(mMap);
                    }

                    if (genericLoad)
                        offlineBody.setVisibility(View.GONE);

                    // With paging off, the footer is hidden and a full load jumps back to the
                    // first row.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);
                        if (genericLoad)
                            mListView.setSelection(0);
                    }
                }
                mPullRefreshListView.onRefreshComplete();
                hideProgressDialog();

                // The footer view is removed from the list only when it is hidden and paging is
                // off; an error from removing it is ignored.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (final Exception e) {
                    }
                }

                // An empty but non-null result hides the list and shows the "nodata" panel, for a
                // page as well as for a full load.
                if (mDataSet != null && mDataSet.size() == 0) {
                    mListView.setVisibility(View.GONE);
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }

            } catch (final Exception e) {
                e.printStackTrace();
                isDataLoading = false;
            }
            // isDataLoading is cleared on every path, including after an exception above, so the
            // next scroll can request a page.
            isDataLoading = false;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Runs after each task, so the category button appears once the cache holds more than
            // one category.
            setCategoryIconVisibility();
        }

    }

    @Override
    public void offlineListView() {
        haveNet = false;

        try {
            location_id = getIntent().getStringExtra("location_id");
            final Cursor c;

            // The location filter takes part only when the intent carries a location_id; an empty
            // category then means all categories at that location.
            if (Utils.isNotEmpty(location_id)) {
                if (Utils.isNotEmpty(category_id)) {
                    c = mDatabaseHelper.getFilteredProducts(category_id, location_id);
                } else {
                    c = mDatabaseHelper.getFilteredProducts("", location_id);
                }
            } else if (Utils.isNotEmpty(category_id)) {
                c = mDatabaseHelper.getFilteredProducts(category_id);
            } else {
                c = mDatabaseHelper.getFilteredProducts("");
            }

            // With no cached rows, the panel shown depends on connectivity: "nodata" when online,
            // "nonet" when not.
            if (c.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                // mOfflineDataSet keeps the converted rows alongside the adapter.
                mOfflineDataSet = converter(c);
                mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
                mListView.setAdapter(mProductsArrayAdapter);
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (final Exception e) {}
                }
                mListView.setVisibility(View.VISIBLE);
                // The offline toast is shown only when the fallback came from a pull-to-refresh,
                // not on the first load.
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
            Utils.manageCursor(c);
            setCategoryIconVisibility();
        } catch (final Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
        // The dialog and the pull-to-refresh spinner are closed on every path, including after an
        // exception.
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public int getRowLayout() {
        // Row layout used by ProductsArrayAdapter; onCreateContentView stores it in row.
        return R.layout.products_list_row2;
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before the superclass tears down the activity, so that no
        // response is handed to a destroyed screen.
        if (productsTask != null)
            productsTask.cancel(true);
        if (loadMoreTask != null)
            loadMoreTask.cancel(true);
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
     * Opens the category picker built from the cached categories; the choice is applied on
     * dismissal by filtering cached products only, with no network request.
     */
    private void showPopup(final ProductsListActivity context) {
        if (context != null) {
            try {
                final Cursor c = mDatabaseHelper.getProductsCategory("");
                window = new CategoryPopup(context, c);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        if (window != null) {
                            try {
                                final String category = window.getCategory();
                                if (Utils.isNotEmpty(category)) {
                                    // The localized "all categories" label maps to an empty
                                    // filter, which returns every cached product.
                                    final Cursor c = mDatabaseHelper.getFilteredProducts(category.equalsIgnoreCase(getString(R.string.all_categories)) ? ""
                                            : category);
                                    // The adapter is replaced, not appended to, so the list shows
                                    // only the chosen category.
                                    mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
                                    mListView.setAdapter(mProductsArrayAdapter);
                                    Utils.manageCursor(c);
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
                // The category cursor is handed to Utils.manageCursor right after the popup is
                // built from it.
                Utils.manageCursor(c);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the category button only when the cache holds more than one category; it never hides
     * it, so a visible button stays visible.
     */
    private void setCategoryIconVisibility() {
        if (mDatabaseHelper != null) {
            final Cursor c = mDatabaseHelper.getProductsCategory("");
            if (c != null && c.getCount() > 1) {
                if (spinner != null)
                    spinner.setVisibility(View.VISIBLE);
            }
            Utils.manageCursor(c);
        }
    }

    /**
     * Field-held listener attached to the category spinner in onCreateContentView.
     */
    private final View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPopup(ProductsListActivity.this);
        }

    };

}
