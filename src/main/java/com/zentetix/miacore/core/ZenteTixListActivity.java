/*
 * Abstract base for list screens. setPtrView reads the launching intent's extras into the category
 * and component fields and finds the pull-to-refresh list. setListView then styles that list, adds
 * a header and a footer with a spinning progress indicator, and sets its dividers and background
 * from app settings keys. parseJSON turns each response page into maps of strings and appends them
 * to mOnlineDataSet. It also updates the paging state (nextDataUrl, loadMore, sizeLimit),
 * mDeleteSet and the ad settings. Row lookups by position read mOnlineDataSet when it has rows and
 * fall back to mOfflineDataSet. Subclasses must supply resetParams.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ZenteTixListActivity extends ZenteTixActivity implements IList {

    /**
     * Filled from intent extras in setPtrView; each keeps its empty default when its extra is
     * absent.
     */
    public String categoryName = "", category_id = "", component = "", leaf_name = "", break_tree = "", parent_id = "";
    /**
     * Reset to empty at the start of each parseJSON call. It then holds the page's "next" value,
     * or "EOF" when no further page will be requested.
     */
    public String nextDataUrl = "";

    /**
     * loadMore is set by parseJSON: true only when the last page had more than nine rows and a
     * usable next URL. It also decides whether a page's "deleted" ids are collected.
     */
    public boolean genericLoad = false,loadMore = false, ptrTriggered = false;
    public boolean retryBtnClicked = false;

    /**
     * parseJSON appends to the online set. Row lookups use the offline set only while the online
     * set is empty, so both sets share one position index.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(); ;
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    protected CategoryPopup window;
    protected boolean isCategorised, isOneTier, wantGPS;

    public LinearLayout tableHeader, tableFooter;
    public MarqueeTextView tvHeaderTitle;
    public ImageView mPBarImageView;
    public TextView mPBarTextView, tvFooterDate;
    public Animation mRotateAnimation;
    /**
     * Ids from the response's "deleted" array. Entries are added and never cleared here, so they
     * build up across full (non-load-more) parses.
     */
    public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>(); ;
    public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();
    public int row;
    /**
     * Number of maps produced by the last successful parseJSON call, counting an error map if one
     * was added.
     */
    public int sizeLimit;

    public String hasDetails = "yes";

    public int mCurrentScrollState;
    /**
     * Divider height in pixels, read from app_std_table_row_space in setListRowDivider. It stays 0
     * when that key is missing.
     */
    protected int rowSpace = 0;
    /**
     * When true, addHeaderView and addGridViewHeader build nothing, so this class never assigns
     * tableHeader and setTableHeaderTitle returns at once.
     */
    public boolean skipTraditionalHeader = false;

    public PullToRefreshListView mPullRefreshListView;
    /**
     * Default list view id passed to setPtrView. Passing -1 skips the whole list setup.
     */
    public int ptrId = R.id.pull_refresh_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the filter icon before setPtrView runs. setPtrView may look the view up and
        // restyle it but never changes its visibility.
        if (spinner != null) spinner.setVisibility(View.GONE);
        setPtrView(ptrId);
    }

    /**
     * Runs the list setup in a fixed order. It reads the intent extras, sets the map and filter
     * header icons, starts location services, sizes the pull-to-refresh view, and last hands its
     * inner ListView to setListView. Any exception is printed and swallowed, so a failure partway
     * leaves the steps after it undone. For example, if the id matches no view, mListView stays
     * unassigned.
     */
    public void setPtrView(int mPtrListId){
        if (mPtrListId != -1){
            try {
                showProgressDialog();

                getDefCurrency();
                if (Utils.hasBundleValue(getIntent(), "component")) {
                    component = getIntent().getStringExtra("component");
                }
                if (Utils.hasBundleValue(getIntent(), "category")) {
                    categoryName = getIntent().getStringExtra("category");
                }
                if (Utils.hasBundleValue(getIntent(), "category_id")) {
                    category_id = getIntent().getStringExtra("category_id");
                }
                // A "uniqueid" extra overrides any "category_id" extra read just above.
                if (Utils.hasBundleValue(getIntent(), "uniqueid")) {
                    category_id = getIntent().getStringExtra("uniqueid");
                }

                // Fallback when neither extra gave an id: parse the "controller_args" JSON string
                // and take its category_id. If that string is missing or does not parse, the error
                // is printed and category_id stays empty or null.
                if (category_id == null || category_id.length() == 0) {
                    try {
                        String ctrl_args = getIntent().getExtras().getString("controller_args");
                        JSONParser jParser = JSONParser.getInstance();
                        HashMap<?, ?> objectMap = (HashMap<?, ?>) jParser.parse(ctrl_args, HashMap.class);
                        category_id = (String) objectMap.get("category_id");
                    } catch (Exception e) { e.printStackTrace(); }
                }

                if (Utils.hasBundleValue(getIntent(), "parent_id")) {
                    parent_id = getIntent().getStringExtra("parent_id");
                }

                if (Utils.hasBundleValue(getIntent(), "leaf_name")) {
                    leaf_name = getIntent().getStringExtra("leaf_name");
                }

                if (Utils.hasBundleValue(getIntent(), "break_tree")) {
                    break_tree = getIntent().getStringExtra("break_tree");
                }

                // GPS features turn on only when has_distance is "yes", in any letter case. Any
                // other value leaves wantGPS false.
                if(Utils.hasBundleValue(getIntent(), "has_distance")
                        && Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                        && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
                    wantGPS = true;
                }

                // Any of the category, category_id or parent_id extras marks the screen as
                // categorised. A one-tier list also needs a category_type extra.
                isCategorised = Utils.hasBundleValue(getIntent(), "category")
                        || Utils.hasBundleValue(getIntent(), "category_id")
                        || Utils.hasBundleValue(getIntent(), "parent_id");

                Logger.onChannel(Channel.DEBUG, "# THIS MAKEITAPPLISTACTIVITY IS CATEGORIZED ? "+isCategorised);
                HashMapUtils.printObjectMap(Utils.getBundleValues((ZenteTixListActivity.this)));
                isOneTier = isCategorised && Utils.hasBundleValue(getIntent(), "category_type");

                if (mappa == null){
                    mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
                }
                if (mappa != null){
                    mappa.setIconByKey("icon_marker_location");
                    mappa.setIconColorByKey("app_navbar_icons_color", true);
                    mappa.setIconSize(22);


                    // The map button shows and opens the map screen only when wantGPS is true.
                    // Otherwise it is hidden.
                    if (wantGPS){
                        mappa.setVisibility(View.VISIBLE);
                        mappa.setOnClickListener(mapListener);
                    }else{
                        mappa.setVisibility(View.GONE);
                    }
                }

                if (spinner == null){
                    spinner = (AwesomeTextView) headerContainer.findViewById(R.id.tvspinner_filter);
                }
                if (spinner != null){
                    spinner.setIconByKey("icon_category");
                    spinner.setIconColorByKey("app_navbar_icons_color", true);
                    spinner.setIconSize(22);
                }

                gps = new GPSTracker(this.getActivity());
                if (wantGPS) {
                    // Only checks whether a location can be read; the result is not kept.
                    gps.canGetLocation();
                }

                //Location provider
                try {
                    new LocationProvider(this).startService(new Intent(this, LocationProvider.class));
                } catch (Exception e) { e.printStackTrace(); }


                mPullRefreshListView =  (PullToRefreshListView) findViewById(mPtrListId);
                mPullRefreshListView.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params_ptr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                // Full-width tables fill the parent with no margin or padding. Otherwise the list
                // gets 10 px margins on every side and 1 px padding on all sides but the bottom.
                if(IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes"))
                {
                    params_ptr.setMargins(0, 0, 0, 0);
                    mPullRefreshListView.setPadding(0, 0, 0, 0);
                }else {
                    params_ptr.setMargins(10, 10, 10, 10);
                    mPullRefreshListView.setPadding(1, 1, 1, 0);
                }
                mPullRefreshListView.setLayoutParams(params_ptr);


                // The refreshable view is the actual ListView inside the pull-to-refresh wrapper.
                // setListView adds the header and footer to it.
                mListView = mPullRefreshListView.getRefreshableView();
                setListView(mListView);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls setListAppearance first, which adds the header view, and only then adds the footer. So
     * the header sits above the rows and the progress footer below them. A null list is ignored.
     */
    public void setListView(ListView listView) {
        if (listView != null) {
            setListAppearance(listView);

            mRotateAnimation = CustomProgressBar.getAnimation();

            //Footer Layout
            tableFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_footer, null);
            tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, getActivity());

            mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);

            // The rotating image is scaled by the factor configured for the "footer" progress bar
            // before it becomes the image's background.
            Float fRet = CustomProgressBar.getPBarScalingFactor("footer");
            mPBarImageView.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate, fRet, getActivity()));

            mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
            mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, getActivity());

            // Three cases for the date text. If the key is present and "yes", the date view is
            // found and styled. If the key is present with any other value, tvFooterDate is not
            // assigned here. If the key is absent, the date view is hidden.
            if(IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")){
                if(IPConstants.getKeySafely("app_std_progressbar_date_visibility").equalsIgnoreCase("yes")){
                    tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
                    tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, getActivity());
                }
            }else{
                tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
                tvFooterDate.setVisibility(View.GONE);
            }

            tableFooter.setGravity(Gravity.CENTER);
            // Added as a non-selectable footer, so taps on the progress row do not count as item
            // clicks.
            listView.addFooterView(tableFooter, null, false);
            // The spinner starts right away, so the footer shows loading until other code hides or
            // removes it.
            mPBarImageView.startAnimation(mRotateAnimation);
        }
    }

    public void setFooterVisible(final boolean isVisible) {
    }

    /**
     * Builds the list header with the title view and adds it to mListView as a non-selectable
     * header. Left padding and left alignment are converted from dp to pixels.
     */
    public void addHeaderView() {
        if(!skipTraditionalHeader){
            try {
                int margin_left_table_header = 0;
                // The configured left margin is in dp. For example, "10" on a density-2.0 screen
                // gives 20 px. A value that is not a number throws before anything is inflated, so
                // tableHeader stays unset and no header is added.
                if(IPConstants.app_settings.containsKey("app_std_table_header_left_margin")){
                    String margins = "0";
                    margins = IPConstants.app_settings.get("app_std_table_header_left_margin");
                    int margin = Integer.parseInt(margins);
                    float scale = getResources().getDisplayMetrics().density;
                    margin_left_table_header = (int) (margin * scale);
                }

                tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header,null);

                tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
                String alignment = "";

                if(Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment")) || IPConstants.getKeySafely("app_std_title_header_alignment") != null){
                    alignment = IPConstants.getKeySafely("app_std_title_header_alignment");
                }

                //Set default LEFT margin for header table
                tvHeaderTitle.setPadding(margin_left_table_header, 0, 0, 0);

                // Left (or blank) alignment adds a fixed 13 dp on top of the configured margin.
                // With margin "10" at density 2.0 the padding is 26 + 20 = 46 px, replacing the
                // padding set just above.
                if(alignment == null || alignment.trim().equalsIgnoreCase("left") || alignment.trim().equalsIgnoreCase("")){
                    int margin = 13;
                    float scale = getResources().getDisplayMetrics().density;
                    int margin_left = (int) (margin * scale);
                    margin_left = margin_left + margin_left_table_header;

                    tvHeaderTitle.setPadding(margin_left, 0, 0, 0);
                }

                tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);

                int headerTextcolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                tvHeaderTitle.setTextColor(headerTextcolor);

                if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
                    Typeface fontTitle = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
                    tvHeaderTitle.setTypeface(fontTitle);
                }

                if (IPConstants.app_settings.containsKey("app_std_title_header_size")){
                    // A size value that is not a number throws here. The header is then already
                    // inflated and styled but is never added to the list.
                    tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));
                }

                //Add HeaderView to the mListView
                mListView.addHeaderView(tableHeader, null, false);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same header as addHeaderView but appends it to a LinearLayout container found by
     * id instead of the list. Unlike addHeaderView, it uses the left margin value as raw pixels
     * with no density scaling and no extra 13 dp for left alignment.
     */
    public void addGridViewHeader(int targetContainerId){
        if(!skipTraditionalHeader){
            try {
                int margin_left_table_header = 0;
                if(IPConstants.app_settings.containsKey("app_std_table_header_left_margin")){
                    String margins = "0";
                    margins = IPConstants.app_settings.get("app_std_table_header_left_margin");
                    margin_left_table_header = Integer.parseInt(margins);
                }

                tableHeader = (LinearLayout) LayoutInflater.from(ZenteTixListActivity.this).inflate(R.layout.cc_table_header, null, false);

                tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

                //Set default LEFT margin for header table
                tvHeaderTitle.setPadding(margin_left_table_header, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvHeaderTitle.setLayoutParams(layoutParams);

                tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);

                int headerTextcolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                tvHeaderTitle.setTextColor(headerTextcolor);

                if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
                    Typeface fontTitle = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
                    tvHeaderTitle.setTypeface(fontTitle);
                }

                if (IPConstants.app_settings.containsKey("app_std_title_header_size")){
                    tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));
                }

                ((LinearLayout) findViewById(targetContainerId)).addView(tableHeader);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies divider color and height, selector and cache settings, and the list background from
     * app settings. A row-space value that is not a number stops the method at once, leaving the
     * rest unapplied.
     */
    public void setListRowDivider() {
        try {
            if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
                String space = IPConstants.getKeySafely("app_std_table_row_space");
                rowSpace = Integer.parseInt(space);
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
                // "clear" gives a transparent divider, and so does a missing key. Any other value
                // is parsed as a color.
                if(IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear"))
                {
                    ColorDrawable transparen = new ColorDrawable(Color.TRANSPARENT);
                    mListView.setDivider(transparen);

                }else{
                    ColorDrawable listDivider = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
                    mListView.setDivider(listDivider);
                }

            } else {
                ColorDrawable transparen = new ColorDrawable(Color.TRANSPARENT);
                mListView.setDivider(transparen);
            }

            mListView.setDividerHeight(rowSpace);
            // With a row space above 1 the list is also scrolled by that many pixels. For example,
            // "8" gives 8 px dividers and an 8 px scroll.
            if(rowSpace > 1) mListView.scrollBy(0, rowSpace);
            mListView.setScrollingCacheEnabled(false);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setSelector(R.drawable.list_selector);

            // Boxed (non-full-width) tables get a background shape rounded at the top, with a 2 px
            // stroke. Border and background colors use 0 when set to "clear".
            if(!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes"))
            {
                int strokeColor = "clear".equalsIgnoreCase(IPConstants.getKeySafely("app_std_box_border_color")) ? 0
                        : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));



                int bgColor = 0;

                bgColor= "clear".equalsIgnoreCase(IPConstants.getKeySafely("app_std_bg_table_color")) ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));

                String radiusString = IPConstants.getKeySafely("app_std_border_radius");
                float radius=0f;

                // A radius that cannot be parsed is printed and the radius stays 0, giving square
                // corners.
                try {
                    radius = Float.parseFloat(radiusString);
                } catch (Exception e) { e.printStackTrace(); }


                GradientDrawable listContainer = CustomGradientDrawable.getShapedDrawable(radius, bgColor, strokeColor, 2, "round_top");

                mListView.setBackgroundDrawable(listContainer);
                mListView.setFadingEdgeLength(0);

            }else
                mListView.setBackgroundColor(0x00000000);

            mListView.setFadingEdgeLength(0);

        } catch (NumberFormatException e) { e.printStackTrace(); }
    }

    /**
     * Prepares the list before the footer is added: registers its context menu, adds the header
     * via addHeaderView and applies setListRowDivider. Both helpers work on the mListView field,
     * not on the listView argument.
     */
    public ListView setListAppearance(ListView listView) {
        if (listView != null) {
            listView.setHeaderDividersEnabled(false);
            registerForContextMenu(listView);
            addHeaderView();
            setListRowDivider();
        }
        return listView;
    }

    @Override
    public String getUniqueId(int position) throws ItemNotFoundException{
        String uniqueID = "";
        try{
            if((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
            {
                throw new ItemNotFoundException();
            }

            ConcurrentHashMap<String , String> itemMap = new ConcurrentHashMap<String , String>();
            if(mOnlineDataSet != null && mOnlineDataSet.size() > 0)
            {
                itemMap = mOnlineDataSet.get(position);
            }else{
                itemMap =mOfflineDataSet.get(position);
            }
            uniqueID = itemMap.get("uniqueid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueID;
    }

    /**
     * Returns the map at the position in the given set. When the set is null or empty, or the
     * position is out of range, the error is caught and the method returns a new empty map.
     */
    public ConcurrentHashMap<String, String> getRowMap(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, int position) throws ItemNotFoundException
    {
        ConcurrentHashMap<String , String> rowItemMap = new ConcurrentHashMap<String , String>();
        try {

            if(dataSet == null || dataSet.size() == 0)
            {
                throw new ItemNotFoundException();
            }

            rowItemMap = dataSet.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowItemMap;
    }

    /**
     * Same lookup as getRowMap(dataSet, position), but it picks the set itself: online when it has
     * rows, otherwise offline. Failures again return a new empty map.
     */
    public ConcurrentHashMap<String, String> getRowMap(int position) throws ItemNotFoundException
    {
        ConcurrentHashMap<String , String> dataSet = new ConcurrentHashMap<String , String>();
        try {
            if((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
            {
                throw new ItemNotFoundException();
            }


            if(mOnlineDataSet != null && mOnlineDataSet.size() > 0)
            {
                dataSet = mOnlineDataSet.get(position);
            }else{
                dataSet = mOfflineDataSet.get(position);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    @Override
    public abstract void resetParams();


    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String data) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> onlineData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        Iterator<?> iterator;
        String res = data;
        try {
            JSONObject jsonObject = new JSONObject(res);
            iterator = jsonObject.keys();

            nextDataUrl = "";

            while(iterator.hasNext()){
                String key = (String) iterator.next();

                if (key.equalsIgnoreCase("data")) {
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jSubObject = jsonArray.getJSONObject(i);
                        Iterator<?> subIterator = jSubObject.keys();
                        ConcurrentHashMap<String, String> temp = new ConcurrentHashMap<String, String>();

                        while(subIterator.hasNext()){
                            String sub = (String) subIterator.next();
                            // A "prices" object is reduced to one formatted "price" entry for the
                            // key equal to DEF_CURRENCY, ignoring letter case. If no key matches,
                            // the row gets no "price" entry. A "prices" value that is not an
                            // object gives an empty price.
                            if (sub.equalsIgnoreCase("prices")) {
                                isNewPrice = true;
                                if (jSubObject.get(sub) instanceof JSONObject) {
                                    Log("prices2");
                                    JSONObject priceObject = jSubObject.getJSONObject(sub);
                                    Iterator<?> subPriceIterator = priceObject.keys();

                                    while(subPriceIterator.hasNext()){
                                        String subPriceObj = (String) subPriceIterator.next();
                                        if (subPriceObj.equalsIgnoreCase(DEF_CURRENCY)) {
                                            HashMap<String, String> price = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, priceObject.optString(subPriceObj));
                                            if (price != null && price.size() > 0) {
                                                temp.put("price", price.get("symboled_currency"));
                                            } else {
                                                temp.put("price", "");
                                            }
                                        }
                                    }
                                } else {
                                    temp.put("price", "");
                                }
                            } else {
                                // Every other field is stored with optString, so numbers and
                                // nested values are kept as their string form.
                                temp.put(sub, jSubObject.optString(sub));
                            }
                        }
                        onlineData.add(temp);
                    }
                }

                if (key.equalsIgnoreCase("adv_settings")) {
                    JSONObject jsonAdSettings = jsonObject.getJSONObject(key);
                    Iterator<?> advKeys = jsonAdSettings.keys();
                    while( advKeys.hasNext() ){
                        String adKey = (String) advKeys.next();
                        String adKeyValue = jsonAdSettings.optString(adKey);
                        if(Utils.isEmpty(adKeyValue)){
                            adMap.put(adKey, "");
                        } else {
                            adMap.put(adKey, adKeyValue);
                        }
                    }
                    setAd();
                }

                if (key.equalsIgnoreCase("next")) {
                    nextDataUrl = jsonObject.get(key).toString();
                }

                // loadMore is updated only after this loop, so here it still holds the previous
                // page's value. Deleted ids are therefore collected only when the previous parse
                // did not expect more pages.
                if (!loadMore) {
                    if (key.equals("deleted")) {
                        JSONArray jsonDeleted = jsonObject.getJSONArray(key);
                        for(int i=0; i<jsonDeleted.length(); i++){
                            String deleted = jsonDeleted.optString(i);
                            mDeleteSet.add(deleted);
                        }
                    }
                }

                if (key.equalsIgnoreCase("error")) {
                    ConcurrentHashMap<String, String> errorMap = new ConcurrentHashMap<String, String>();
                    JSONObject errorObj = jsonObject.getJSONObject("error");
                    for (int j = 0; j < errorObj.length(); j++) {
                        String code = errorObj.getString("code");
                        String message = errorObj.getString("message");

                        errorMap.put("code", code);
                        errorMap.put("message", message);
                    }
                    onlineData.add(errorMap);
                }
            }
            sizeLimit = onlineData.size();

            // Paging needs more than nine rows and a next URL other than "EOF". For example, 12
            // rows with next "page2" sets loadMore true. 5 rows, or an empty or "EOF" next, sets
            // loadMore false and forces nextDataUrl to "EOF".
            if (sizeLimit > 9 && (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
                nextDataUrl = "EOF";
            }

            mOnlineDataSet.addAll(onlineData);
            adBools = getAdBooleans(adMap);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.onChannel(Channel.DEBUG, "# OCCURRED WITH : "+data);
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            return null;
        }

        return onlineData;
    }

    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String , String>> listData, String headerKey)
    {
        CopyOnWriteArrayList<SectionListItem> groupedList = new CopyOnWriteArrayList<SectionListItem>();
        HashMap<String, String> titleSet = new HashMap<String, String>();

        for (ConcurrentHashMap<String , String> data : listData){
            titleSet.put(data.get(headerKey), data.get(headerKey));
        }
        TreeMap sorted = new TreeMap(titleSet);
        Set set = sorted.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry me = (Map.Entry)it.next();
            String headerTitle = ((String) me.getValue()).trim();

            for(int j=0; j<listData.size(); j++){
                ConcurrentHashMap<String , String> item = listData.get(j);
                if(headerTitle.equalsIgnoreCase(item.get(headerKey))){
                    groupedList.add(new SectionListItem(item, headerTitle));
                }
            }
        }
        return groupedList;
    }

    @Override
    public void removePushExtras(){
        if(getIntent() != null ){
            if(Utils.hasBundleValue(getIntent(), "ctrl")){
                getIntent().removeExtra("ctrl");
            }

            if(Utils.hasBundleValue(getIntent(), "section_uniqueid")){
                getIntent().removeExtra("section_uniqueid");
            }
        }
    }

    @Override
    public void startActivityByPush(final Class Tclass){
        if(Tclass != null){
            try {
                final String ctrl = getIntent().getStringExtra("ctrl");
                final String uniqueid = getIntent().getStringExtra("section_uniqueid");
                if(Utils.isNotEmpty(ctrl) && Utils.isNotEmpty(uniqueid)){
                    final Timer timer = new Timer();
                    TimerTask scanTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                Intent pushIntent = new Intent(ZenteTixListActivity.this, Tclass);

                                if(Tclass.getSimpleName().contains("VideosListActivity"))
                                {
                                    pushIntent.putExtra("ctrl", ctrl);
                                    pushIntent.putExtra("section_uniqueid", uniqueid);
                                }else
                                {
                                    pushIntent.putExtra("uniqueid", uniqueid);
                                }
                                startActivity(pushIntent);
                            } catch (Exception e) { e.printStackTrace(); }
                            timer.cancel();
                        }
                    };
                    timer.schedule(scanTask, 450);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Opens the map screen only when online, passing the category extra if present and marking the
     * screen as a child. CLEAR_TOP with SINGLE_TOP brings back an existing map screen on the stack
     * instead of stacking a new one. When offline it records the state and shows the offline
     * toast.
     */
    public View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED MAP");
            if (haveNetConnection()) {
                haveNet = true;
                try {
                    final Intent intent = new Intent(ZenteTixListActivity.this, LocationsOnMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (Utils.hasBundleValue(getIntent(), "category")) {
                        intent.putExtra("category", getIntent().getStringExtra("category"));
                    }
                    Utils.copyBundleValue("isChild", true, intent);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                haveNet = false;
                showOfflineToast3();
            }
        }
    };

    /**
     * Sets the header's background and text when headers are on, removes the header from the list
     * when they are off, and only hides it when component is empty. Returns at once when no header
     * was built.
     */
    public void setTableHeaderTitle(String component) {
        if(tableHeader == null ) return;
        if(Utils.isNotEmpty(component))
        {
            if(IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes"))
            {
                if(IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES"))
                {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, component);
                }else{
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                tvHeaderTitle.setVisibility(View.VISIBLE);
                String title_holder = "";

                // Title sources in priority order. First the leaf_name extra for categorised
                // lists. Next the capitalised title extra, cut at its first colon, when
                // hasInForYouLogin is true; for example "news: today" becomes "News". Then a
                // settings value named by title_key, then the title_internal extra. If none
                // applies the title stays empty.
                if(isCategorised && StringUtils.isNotEmpty(getIntent().getStringExtra("leaf_name"))){
                    title_holder = getIntent().getStringExtra("leaf_name");

                }else if(hasInForYouLogin() && Utils.hasBundleValue(getIntent(), "title") && StringUtils.isNotEmpty(getIntent().getStringExtra("title"))){
                    String headerTitle =  WordUtils.capitalize(getIntent().getStringExtra("title"));
                    if(headerTitle.contains(":")){
                        String[] str = StringUtils.split(headerTitle, ":");
                        if(str != null && str.length > 0){
                            headerTitle = str[0];
                        }
                    }
                    title_holder = headerTitle;
                }else if(Utils.hasBundleValue(getIntent(), "title_key")){
                    title_holder = IPConstants.getKeySafely(getIntent().getStringExtra("title_key"));

                }else if(Utils.hasBundleValue(getIntent(), "title_internal")){
                    title_holder = getIntent().getStringExtra("title_internal");
                }

                //Use the localized string resource for the title, if there is one
                try
                {
                    // If a string resource matches the normalised title, its localised text
                    // replaces the title. getIdentifier returns 0 when none matches, and getString
                    // then throws, which is caught, keeping the title as is.
                    int id = getActivity().getApplicationContext().getResources().getIdentifier(com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(title_holder), "string", getActivity().getPackageName());
                    title_holder = getActivity().getApplicationContext().getResources().getString(id);
                }catch(Exception ex) { /*Do nothing*/ }

                if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")){
                    tvHeaderTitle.setText(title_holder.toUpperCase(Locale.getDefault()));
                }else{
                    String headerTT = Utils.capitalizeFirstLetters(title_holder);
                    tvHeaderTitle.setText(headerTT);
                }

                // A non-empty title_header extra overrides the title built above, skipping the
                // uppercase and capitalising rules.
                if (Utils.isNotEmpty(getIntent().getStringExtra("title_header"))){
                    tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
                }
                tvHeaderTitle.setTypeface(FontManager.getInstance(this).getFont(IPConstants.getKeySafely("app_std_title_header_font")));


            }else{
                try {
                    tableHeader.setVisibility(View.GONE);
                    mListView.removeHeaderView(tableHeader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{

            tableHeader.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the settings key for a category's view title. Any category containing "products" maps
     * to "products". For example, "my_products" gives "app_std_products_view_title" and "news"
     * gives "app_std_news_view_title".
     */
    protected String getTitleKey(String category) {
        String cat = category.contains("products") ? "products" : category;
        StringBuilder sb = new StringBuilder();
        sb.append("app_std_");
        sb.append(cat);
        sb.append("_view_title");
        return sb.toString();
    }

    @Override
    public void onCreateContentView() {
        //---- DO NOTHING! ----
    }
}
