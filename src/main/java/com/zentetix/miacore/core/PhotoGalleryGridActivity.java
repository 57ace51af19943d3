/*
 * Shows the photos of one gallery in a pull-to-refresh grid, and opens a paging viewer at the
 * photo that is tapped. Grid items come from one of two sources. Either the launching intent
 * carries an "imageList" of image names, which are turned straight into items, or a gallery id is
 * fetched with ImageLoadTask. That task queries "getgalleries", parses the JSON array into
 * mDataSet and builds the adapter on the UI thread. Each place that starts a fetch (setup,
 * onResume, pull-down, the retry button) cancels the previous task first. The header shows either
 * the app logo or a title from the intent.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryGridActivity extends ZenteTixActivity {
    private GridView mGridView;
    private PhotoGridViewAdapter mAdapter;
    /**
     * Each grid item holds "url" (GRID_URL plus the image name) and "image"; intent-built items
     * also carry an empty "name". parseJSON replaces the whole list rather than adding to it.
     */
    private ArrayList<HashMap<String, String>> mDataSet = new ArrayList<>();
    /**
     * Filled only from the intent's "imageList". When it is non-empty, the viewer receives this
     * list instead of the gallery id.
     */
    private ArrayList<String> mImages = new ArrayList<>();
    private PullToRefreshGridView mPullRefreshGridView;
    private ImageLoadTask imageLoadTask;
    private String gid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view and detailView must be set before onCreateContentView looks up the grid
        // and header views.
        this.detailView = setContentView(R.layout.photo_gallery_grid_view,
                R.id.grid_view_container);
        onCreateContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the intent supplies an image list, because those items are already built
        // and a fetch would replace them. Since onResume also runs after the first onCreate, it
        // cancels any task started in onCreateContentView and starts a new one.
        if (gid != null && gid.length() > 0 && !getIntent().hasExtra("imageList")) {
            if (imageLoadTask != null) {
                imageLoadTask.cancel(true);
            }
            imageLoadTask = new ImageLoadTask(gid);
            imageLoadTask.run(imageLoadTask.setupRequest());
        }
    }

    @Override
    public void onCreateContentView() {
        try {

            // Values stored for this intent in the ContextManager are copied into the intent's
            // extras first, so the id lookups below can see them.
            Utils.copyBundleValues(
                    JSONUtils.JSONObjectToHashMap(ContextManager
                            .getFromIntent(getIntent()).get()), getIntent());

            // The id is looked up under "gid", then "uniqueid", then "uniqid", and an empty string
            // counts as missing. For example, an intent with only uniqid="42" ends with gid "42".
            this.gid = getIntent().getStringExtra("gid");
            if (gid == null || gid.equalsIgnoreCase(""))
                gid = getIntent().getStringExtra("uniqueid");
            if (gid == null || gid.equalsIgnoreCase(""))
                gid = getIntent().getStringExtra("uniqid");
            /* Grid View */

            mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
            mGridView = mPullRefreshGridView.getRefreshableView();
            mGridView.setPadding(8, 8, 5, 8);
            mPullRefreshGridView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridView> refreshView) {
                            // Pulling down restarts the fetch for the same id; pulling up does
                            // nothing.
                            if (imageLoadTask != null) {
                                imageLoadTask.cancel(true);
                            }
                            imageLoadTask = new ImageLoadTask(gid);
                            imageLoadTask.run(imageLoadTask.setupRequest());
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<GridView> refreshView) {
                        }
                    });

            mGridView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // The viewer intent gets parent_view="GridView", a copy of all of this
                            // activity's extras, the tapped position and isChild=true.
                            final Intent intent = new Intent(getActivity(),
                                    PhotoGalleryViewPagerActivity.class);
                            Utils.copyBundleValue("parent_view",
                                    "GridView", intent);
                            Utils.copyBundleValues(Utils.getBundleValues(getIntent()), intent);
                            // Because mImages is filled only from the intent, galleries fetched by
                            // id pass "Gid" (capital G) to the viewer instead, and only when the
                            // id is not empty.
                            if (mImages != null && mImages.size() > 0) {
                                Utils.copyBundleValue("imageList",
                                        mImages, intent);
                            } else {
                                if (StringUtils.isNotEmpty(gid))
                                    Utils.copyBundleValue("Gid",
                                            gid, intent);
                            }
                            Utils.copyBundleValue("position",
                                    position, intent);
                            Utils.copyBundleValue("isChild", true,
                                    intent);
                            PhotoGalleryGridActivity.this.startActivity(intent);
                        }
                    });
            mGridView.setSelector(R.drawable.list_selector);
            // Names from the intent become items without any network call. For example, "a.jpg"
            // becomes url GRID_URL + "a.jpg" with image "a.jpg".
            if (getIntent().hasExtra("imageList")) {
                mDataSet = new ArrayList<HashMap<String, String>>();
                mImages = getIntent().getStringArrayListExtra("imageList");
                for (final String image : mImages) {
                    final HashMap<String, String> imgItem = new HashMap<>();
                    imgItem.put("name", "");
                    imgItem.put("url", IApis.GRID_URL + image);
                    imgItem.put("image", image);
                    mDataSet.add(imgItem);
                }
                setupGallery();
                if (loadingDialog != null)
                    hideProgressDialog();
            } else {
                // A fetch starts here only when the intent carries a "gid" value. Ids found under
                // the fallback keys are fetched by onResume, whose check covers any non-empty gid.
                if (Utils.hasBundleValue(getIntent(), "gid")) {
                    gid = Utils.getBundleValue(getIntent(), "gid").toString();
                    if (Utils.isNotEmpty(gid)) {
                        if (imageLoadTask != null)
                            imageLoadTask.cancel(true);
                        imageLoadTask = new ImageLoadTask(gid);
                        imageLoadTask.run(imageLoadTask.setupRequest());
                    }
                }
            }
            /* Offline Body */
            this.offlineBody.setVisibility(View.GONE);
            // Retry checks the connection first. With a connection it hides the offline view,
            // shows the progress dialog and restarts the fetch; without one it clears haveNet and
            // shows the "nonet" state.
            tvRetry = (Button) this.offlineBody
                    .findViewById(R.id.tvButtonRetry);
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    if (haveNetConnection()) {
                        haveNet = true;
                        if (offlineBody != null)
                            offlineBody.setVisibility(View.GONE);
                        if (loadingDialog != null)
                            showProgressDialog();
                        if (imageLoadTask != null)
                            imageLoadTask.cancel(true);
                        imageLoadTask = new ImageLoadTask(gid);
                        imageLoadTask.run(imageLoadTask.setupRequest());
                    } else {
                        haveNet = false;
                        handleExceptions(mPullRefreshGridView, offlineBody,
                                loadingDialog, "nonet");
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while reading extras or wiring views shows the "nonet" state.
            handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,
                    "nonet");
            e.printStackTrace();
        }
        // This header setup runs after the try block, whether or not the setup above succeeded.
        if (IPConstants.getKeySafely("app_navbar_uses_logo")
                .equalsIgnoreCase("YES")) {
            final TextView tvNavText = header.findViewById(R.id.text_center);
            final ImageView logoView = header.findViewById(R.id.logo_container);
            logoView.setVisibility(View.VISIBLE);
            tvNavText.setVisibility(View.GONE);
            try {
                final Bitmap mBitmap = NavBarUtils
                        .getBitmapFromKey("app_logo", this.getContext());
                // A missing logo bitmap is turned into an exception so that the catch clears the
                // image. The logo view then stays visible but empty, and the text stays hidden.
                if (mBitmap == null)
                    throw new Exception();
                logoView.setImageBitmap(mBitmap);
            } catch (final Exception e) {
                logoView.setImageBitmap(null);
            }
        } else {
            final TextView tvNavText = header.findViewById(R.id.text_center);
            final ImageView logoView = header.findViewById(R.id.logo_container);
            logoView.setVisibility(View.GONE);
            tvNavText.setVisibility(View.VISIBLE);
            // The title comes from "title", else from "name", else it stays empty. It is drawn in
            // the configured navbar icon color.
            String title = "";
            if (Utils.hasBundleValue(getIntent(), "title"))
                title = Utils.getBundleValue(getIntent(), "title")
                        .toString();
            else if (Utils.hasBundleValue(getIntent(), "name"))
                title = Utils.getBundleValue(getIntent(), "name")
                        .toString();
            final int color = ColorParser
                    .parseColor(IPConstants
                            .getKeySafely("app_navbar_icons_color"));
            ableNavText(title, color);
        }
    }

    /**
     * Set up the gallery from the loaded data set
     *
     */
    private void setupGallery() {
        // A null or empty data set shows the "nodata" state instead of an empty grid.
        if (mDataSet != null && mDataSet.size() > 0) {
            offlineBody.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);
            mAdapter = new PhotoGridViewAdapter(this, mDataSet);
            mGridView.setAdapter(mAdapter);
        } else {
            handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,
                    "nodata");
        }
    }

    public void noPhotoToast() {
        // Shows a short snackbar telling the user the gallery has no photos.
        UXUtils.showSimpleSnackBar(
                this,
                this.getString(R.string.std_nessuna_photos_toast));
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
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

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // cancel ASYNC thread
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Fetches one gallery by the id fixed at construction. Callers start it with
     * run(setupRequest()), after cancelling any earlier task.
     */
    private class ImageLoadTask extends com.zentetix.miacore.core.AsyncTask {
        private final String mGid;

        ImageLoadTask(final String gid) {
            super(PhotoGalleryGridActivity.this, false);
            this.mGid = gid;
        }

        @Override
        public String setupRequest() {
            // For id "42", this gives the base "getgalleries" URL followed by "&uniqid=42".
            String url = getBaseUrl("getgalleries");
            url += "&uniqid=" + mGid;
            return url;
        }

        @Override
        protected Void doInBackground(final String... url) {
            PhotoGalleryGridActivity.this.Log("TEST URL CALLED: " + url[0]);
            try {
                // With an empty id nothing is queried and no grid state changes here.
                // onPostExecute still ends the refresh and hides the dialog.
                if (Utils.isNotEmpty(this.mGid)) {
                    String data = queryRESTurl(PhotoGalleryGridActivity.this.getActivity(), url[0],
                            offlineBody, loadingDialog);
                    // parseJSON replaces mDataSet on this background thread, and setupGallery
                    // reads it later on the UI thread. haveNet, set by the query, decides between
                    // building the grid and showing "nonet".
                    parseJSON(data);
                    if (PhotoGalleryGridActivity.this.haveNet) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupGallery();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleExceptions(mPullRefreshGridView,
                                        offlineBody, loadingDialog, "nonet");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshGridView, offlineBody,
                        loadingDialog, "nonet");
            }
            return null;
        }

        @Override
        public void onPrePostExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSets) {

        }

        @Override
        protected void onPostExecute(Void s) {
            // Runs whatever the outcome, so the pull-to-refresh spinner and the progress dialog
            // are always cleared.
            super.onPostExecute(s);
            mPullRefreshGridView.onRefreshComplete();
            if (PhotoGalleryGridActivity.this.loadingDialog != null)
                PhotoGalleryGridActivity.this.hideProgressDialog();
        }

        /**
         * Parse the JSON and store the Photo URL information in the HashMap
         *
         * @param data JSON array of gallery items
         * @return boolean Whether or not this worked
         */
        private boolean parseJSON(String data) {
            // Every key of each object is copied as a string. "image" is stored both as "image"
            // and as "url" with GRID_URL in front. For example, {"image":"p.jpg","name":"X"}
            // becomes url GRID_URL+"p.jpg", image "p.jpg", name "X". Empty data leaves mDataSet as
            // it was but still calls setAd. An element that is not an object throws, leaving the
            // items parsed so far in mDataSet.
            String img = "";
            String imageVal = "";
            try {
                if (Utils.isNotEmpty(data)) {
                    mDataSet = new ArrayList<HashMap<String, String>>();
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        final HashMap<String, String> item = new HashMap<String, String>();
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            img = iter.next();
                            if (Utils.isNotEmpty(img)) {
                                if (img.equalsIgnoreCase("image")) {
                                    imageVal = jsonObject.getString("image");
                                    item.put("url", IApis.GRID_URL + imageVal);
                                    item.put("image", imageVal);
                                    continue;
                                }
                                item.put(
                                        img,
                                        jsonObject.getString(img));
                            }
                        }
                        mDataSet.add(item);
                    }
                }
                setAd();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshGridView, offlineBody,
                        loadingDialog, "nonet");
            }
            return false;
        }
    }
}
