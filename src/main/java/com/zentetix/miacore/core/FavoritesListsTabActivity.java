/*
 * Builds a tabbed favorites screen with one embedded list activity per section that the launching
 * intent's configuration enables. onCreate first calls getLegacyArgs, which reads the
 * "controller_args" JSON extra. From it, getLegacyArgs fills active_sections and the tab style
 * maps, spacing and locale fields. onCreate then binds the TabHost to a LocalActivityManager, and
 * onCreateContentView adds the tabs and paints them. The TabStyle helper merges the "normal" map
 * with the "selected" map for the current tab, and the tab-change listener repaints on every
 * switch. The lifecycle overrides forward each callback to the embedded activities through the
 * shared LocalActivityManager.
 */
package com.zentetix.miacore.core;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab activity that shows one favorites list per active section.
 */
@SuppressWarnings("deprecation")
public class FavoritesListsTabActivity extends ZenteTixActivity
{
    /**
     * TabHost instance
     */
    private TabHost tabHost;

    /** @var active_sections Keys might be one of following:
     *    o 'news' 
     *    o 'events'
     *    o 'videogallery'
     *    o 'courses'
     *    o 'locations'
     *    o 'ecommerce_product'
     *    o 'products'
     *    o 'poi'
     *    o 'staff'
     *    o 'services'
     */
    private ArrayList<String> active_sections ;
    /**
     * Hosts the tab content activities; created in onCreate and driven by the lifecycle overrides
     * below, so it is null only until onCreate has run.
     */
    private LocalActivityManager alm;
    /**
     * Style maps parsed from the "mia.step_control" component's styles.items; each stays null when
     * its key is absent, which TabStyle treats as "no overrides".
     */
    private HashMap<String, Object> normal = null;
    private HashMap<String, Object> highlighted = null;
    private HashMap<String, Object> selected = null;
    private HashMap<String, Object> disabled = null;

    /**
     * Item spacing already converted from density-independent units to pixels, e.g. 8 at density
     * 2.0 gives 16.
     */
    private int margins;
    /**
     * True only when the step control's "localize" arg equals 1; otherwise titles use the
     * unsuffixed keys.
     */
    private boolean needsTranslate = false;
    /**
     * Either empty or "_" plus the device language (for example "_es"); it is appended to title
     * keys so a localized key is tried before the plain one.
     */
    private String localeString = "";

    /**
     * Resumes the embedded tab activity before this activity's own resume so that the child is
     * active when the host becomes visible.
     */
    @Override
    protected void onResume() {
        if  (alm != null) {
            alm.dispatchResume();
        }
        super.onResume();
    }

    /**
     * Passes isFinishing so the child activities learn whether this pause precedes destruction.
     */
    @Override
    protected void onPause() {
        if (alm != null) {
            alm.dispatchPause(isFinishing());
        }
        super.onPause();
    }


    /**
     * Legacy method for parsing older bc parameters
     */
    private ArrayList<String> getLegacyArgs()
    {
        // Collects section names from the nested "legacy_args" JSON and, as a side effect, loads
        // tab styling into the fields; every parse step catches its own exceptions, so the method
        // returns a possibly empty list rather than throwing.
        ArrayList<String> result = new ArrayList<String>();
        JSONParser p = JSONParser.getInstance();
        // Stays empty when there are no extras, so the later JSONObject parse fails and is caught
        // instead of reaching a null string.
        String controller_args = "";
        try
        {
            Bundle b = getIntent().getExtras();

            controller_args = b.getString("controller_args");
        }
        catch(Exception e){e.printStackTrace();}
        @SuppressWarnings("unchecked")
        HashMap<String, Object> stdArgumentParams = new HashMap<String, Object>();
        try
        {
            // The outer config is parsed to a map only to reach "legacy_args", which is itself a
            // JSON string parsed again below.
            stdArgumentParams = (HashMap<String, Object>)p.parse(controller_args, HashMap.class);

        }
        catch(Exception e){e.printStackTrace();}

        if (stdArgumentParams != null && stdArgumentParams.containsKey("legacy_args"))
        {
            String legacy_args_string = stdArgumentParams.get("legacy_args").toString();
            @SuppressWarnings("unchecked")
            HashMap<String, Object> legacyArgumentParams = new HashMap<String, Object>();
            try
            {
                legacyArgumentParams = (HashMap<String, Object>)p.parse(legacy_args_string, HashMap.class);

            }catch(Exception e){e.printStackTrace();}

            if (legacyArgumentParams != null && legacyArgumentParams.containsKey("active_sections"))
            {
                // The value may be a JSON array printed as text, e.g. "[news, events]"; stripping
                // brackets and spaces leaves "news,events", which the tokenizer splits into "news"
                // and "events".
                String active_sections = legacyArgumentParams.get("active_sections").toString();
                // Values of length 0 or 1 are ignored, so an empty "[]" is skipped before any
                // stripping happens.
                if (active_sections != null && active_sections.length() > 1)
                {
                    active_sections = active_sections.trim().replace("[","").replace("]","");
                    active_sections = active_sections.replace(" ", "");

                    StringTokenizer multiTokenizer = new StringTokenizer(active_sections, ",");
                    while (multiTokenizer.hasMoreTokens())
                        result.add( multiTokenizer.nextToken());
                }
            }
        }

        //grab components
        JSONArray jsonComponentsArray;
        try
        {
            // The same controller_args string is parsed a second time as a JSONObject to read the
            // "components" array, independently of the legacy section list.
            JSONObject jsonObject = new JSONObject(controller_args);
            jsonComponentsArray = jsonObject.getJSONArray("components");
            for( int idx = 0; idx < jsonComponentsArray.length(); idx++)
            {
                JSONObject jsonComponentItem = jsonComponentsArray.getJSONObject(idx);
                // Only components named "mia.step_control" (case-insensitive) supply styling; if
                // several match, the last one's values overwrite earlier ones.
                if(jsonComponentItem.get("name").toString().equalsIgnoreCase("mia.step_control"))
                {
                    JSONObject args = jsonComponentItem.getJSONObject("args");
                    JSONObject styles = args.getJSONObject("styles");
                    JSONObject items = styles.getJSONObject("items");


                    // Each state map is converted by serializing the JSON value and re-parsing it
                    // through JSONParser into a HashMap.
                    if (items.has("normal")){
                        normal= (HashMap<String, Object>)JSONParser.getInstance().parse(items.get("normal")+"", java.util.HashMap.class);
                    }

                    if (items.has("highlighted")){
                        highlighted= (HashMap<String, Object>)JSONParser.getInstance().parse(items.get("highlighted")+"", java.util.HashMap.class);
                    }


                    if (items.has("selected")){
                        selected= (HashMap<String, Object>)JSONParser.getInstance().parse(items.get("selected")+"", java.util.HashMap.class);
                    }

                    if (items.has("disabled")){
                        disabled= (HashMap<String, Object>)JSONParser.getInstance().parse(items.get("disabled")+"", java.util.HashMap.class);
                    }




                    // getInt throws when "item-spacing" is missing, which jumps to the outer catch
                    // and skips the localize step, but style maps read above remain set.
                    margins=args.getInt("item-spacing");
                    // Converts to pixels by screen density; the cast truncates, so 5 at density
                    // 1.5 yields 7.
                    margins=(int)(margins*this.getResources().getDisplayMetrics().density);
                    needsTranslate = false;
                    try
                    {
                        // A missing or non-integer "localize" throws here and leaves
                        // needsTranslate false and localeString empty.
                        needsTranslate = (args.getInt("localize") == 1);
                        // The suffix comes from LocaleUtils' locale language, so with Spanish the
                        // news key becomes "app_std_news_view_title_es".
                        if (needsTranslate) localeString = "_" + LocaleUtils.getInstance().getLocale(this).getLanguage();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(Exception e){e.printStackTrace();}
        // Tokens are returned in config order, but onCreateContentView ignores that order and adds
        // tabs in its own fixed sequence.
        return result;
    }

    /**
     * The order matters: arguments and styles must be loaded before the tab host is set up, and
     * the host must be set up before onCreateContentView adds tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.favorites_view_layout, R.id.favoriteListsTabLayout);
 
        // getLegacyArgs already catches its own errors; this guard keeps a failure from stopping
        // creation, in which case active_sections stays null and every section check in
        // onCreateContentView throws and is caught.
        try
        {
            //RECOVER ARGUMENTS
            active_sections = getLegacyArgs();

        }
        catch(Exception e){e.printStackTrace();}

        // Single mode keeps at most one embedded activity resumed, matching one visible tab at a
        // time.
        alm = new LocalActivityManager(this, true);
        try
        {
            tabHost = (TabHost)findViewById(android.R.id.tabhost);
            // The manager must receive the saved state before TabHost.setup uses it to start tab
            // activities.
            alm.dispatchCreate(savedInstanceState);
            tabHost.setup(alm);
            // Clearing the divider and both strip drawables removes the stock separators, so only
            // the custom backgrounds from drawTabHost are visible.
            tabHost.getTabWidget().setDividerDrawable(null);

            tabHost.getTabWidget().setLeftStripDrawable(null);
            tabHost.getTabWidget().setRightStripDrawable(null);

        }
        catch(Exception e){e.printStackTrace();}

        // Runs last so it sees the configured tabHost and the parsed style fields.
        onCreateContentView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (alm != null) {
            alm.dispatchStop();
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        if (alm != null) {
            alm.dispatchDestroy(isFinishing());
        }
        super.onDestroy();
    }

    /**
     * Groups rows into sections keyed by the byField column: distinct values become section
     * titles, and the titles are sorted through ManipulateDataSets.sortMap with "byValue". Then
     * each title is emitted with its matching rows in input order.
     */
    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, String byField)
    {
        CopyOnWriteArrayList<SectionListItem> itemsList = new CopyOnWriteArrayList<SectionListItem>();

        //get sections list from $data
        Map<String, String> sections = new HashMap<String, String>();
        // Using the value as both key and value deduplicates sections; two rows with "A" produce
        // one "A" entry.
        for(ConcurrentHashMap<String, String>  item : data) {
            sections.put(item.get(byField), item.get(byField));
        }

        //sort sections by value
        sections = ManipulateDataSets.sortMap(sections, "byValue");

        //create sectioned list with data items

        for(Map.Entry<String, String> section: sections.entrySet()) {
            String sectionTitle = section.getKey();

            // Every title rescans the whole data list, so the cost grows with sections times rows.
            for(ConcurrentHashMap<String, String>  itemData : data)
            {
                String item_section = itemData.get(byField);

                // Matching ignores case, so a row with "news" falls under a section titled "News".
                if (item_section.equalsIgnoreCase(sectionTitle))
                {
                    // Only title_key, icon_key and android_controller are carried into the list
                    // item; other columns of the row are dropped.
                    Map<String, String> mapItem = new HashMap<String, String>();
                    mapItem.put("title_key", itemData.get("title_key"));
                    mapItem.put("icon_key", itemData.get("icon_key"));
                    mapItem.put("android_controller", itemData.get("android_controller"));

                    SectionListItem sectionedListItem = new SectionListItem(mapItem, sectionTitle);
                    itemsList.add(sectionedListItem);
                }
            }
        }

        return itemsList;
    }

    /**
     * Called from the tab-change listener to repaint every tab, then highlight the newly current
     * one.
     */
    public void onTabSwitched() {
        drawSelectedTab(tabHost);
    }

    /**
     * Paints all tabs with the normal style: one shared background drawable, the style's font and
     * text colour, wrap-content width, fixed height and equal padding; any exception is logged and
     * leaves the tabs partly styled.
     */
    public void drawTabHost(TabHost tabHost) {

        try {
            TabStyle tabStyle=new TabStyle();
            tabStyle.applyStyles(normal, null);

            // Roundness is scaled by 10 before building the drawable, so a configured 0.5 gives a
            // radius value of 5; background is passed for both colour slots, giving a flat fill.
            LayerDrawable tabsLayerDraw= Utils.getCustomDrawable(getActivity(), tabStyle.getBackgroundColor(), tabStyle.getBackgroundColor(), tabStyle.getBorderColor(), 0, tabStyle.getRoundness()*10,4);


            for(int i=0;i<tabHost.getTabWidget().getTabCount();i++)
            {
                tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable((tabsLayerDraw));


                ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTypeface(tabStyle.getFontFamily());
                ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(tabStyle.getTextColor());


                // Fixed 44-unit tab height scaled by density, e.g. 88 pixels at density 2.0.
                int height=(int)(44* this.getResources().getDisplayMetrics().density);

                tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = height;


                // Six density units of padding on every side, e.g. 12 pixels at density 2.0,
                // truncated to int below.
                float dx= 6* this.getResources().getDisplayMetrics().density;
                float dy= 6* this.getResources().getDisplayMetrics().density;


                tabHost.getTabWidget().getChildAt(i).setPadding((int)dx, (int)dy, (int)dx, (int)dy);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Resets every tab to normal first so the previously selected tab loses its highlight, then
     * restyles only the current tab.
     */
    public void drawSelectedTab(TabHost tabHost) {

        try {
            drawTabHost(tabHost);
            TabStyle tabStyle=new TabStyle();
            // The selected map is applied on top of normal, so keys missing from "selected" keep
            // their normal values.
            tabStyle.applyStyles(normal, selected);

            LayerDrawable tabsLayerDraw= Utils.getCustomDrawable(getActivity(), tabStyle.getBackgroundColor(), tabStyle.getBackgroundColor(), tabStyle.getBorderColor(), 0, tabStyle.getRoundness()*10,4);

            // With no tabs added, getChildAt returns null here and the resulting exception is
            // caught and logged.
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(tabsLayerDraw);

            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTypeface(tabStyle.getFontFamily());
            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(tabStyle.getTextColor());

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Width in pixels from the application's display metrics, not density-scaled.
     */
    @Override
    public int getDeviceWidth() {
        return (getApplication().getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Delegates the login check to InforYouLoginHelper.
     */
    @Override
    public boolean hasInForYouLogin() {
        return InforYouLoginHelper.hasInForYouLogin();
    }

    /**
     * PORTABLE ACTIVITY STARTUP
     */
    @Override
    public void onCreateContentView()
    {
        //NEWS
        try
        {
            // Each section block follows one pattern: build an intent flagged isChild and isTab,
            // and resolve a title from the localized key, then the plain key. The title value is
            // treated as a string resource name, and the tab is added. Blocks are independent, so
            // one failing block does not stop the rest.
            if (active_sections.contains("news"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesNewsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    // IPConstants returns the configured title key; an empty or null localized
                    // entry falls back to the unsuffixed key.
                    viewTitle = IPConstants.getKeySafely("app_std_news_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_news_view_title");
                    }
                    // getIdentifier returns 0 when no string resource matches the normalized name,
                    // and getString(0) then throws, landing in the catch below.
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    // On failure the intent is rebuilt without the isChild and isTab extras, and
                    // viewTitle keeps whatever value was last assigned, possibly the raw
                    // configured text.
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesNewsListActivity.class);
                }
                // Tab tags "tab1" to "tab10" are fixed per section type, so the tag identifies the
                // section regardless of which others are enabled.
                tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //EVENTS
        try
        {
            if (active_sections.contains("events"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesEventsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_events_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_events_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesEventsListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //VIDEOS
        try
        {
            if (active_sections.contains("videogallery"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesVideosListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_videogallery_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_videogallery_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesVideosListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //COURSES
        try
        {
            // Courses differ from the other blocks: the title starts as an empty string, and both
            // the fallback and the catch use the booking day-selector title key instead of
            // repeating the list key.
            if (active_sections.contains("courses"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = "";

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesBookingListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_booking_list_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");
                    }
                    viewTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources()
                                    .getIdentifier(
                                            StringUtils.normalizeForLocalization(viewTitle), "string",
                                            getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    intent = new Intent(activity, FavoritesBookingListActivity.class);
                    // Here the catch resets the title to the day-selector key value, unlike the
                    // other sections, which keep the previous value.
                    viewTitle = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");
                }
                tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //LOCATIONS
        try
        {
            if (active_sections.contains("locations"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesLocationsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_locations_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_locations_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesLocationsListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //ECOMMERCE PRODUCTS
        try
        {
            if (active_sections.contains("ecommerce_product"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesEComProductsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_product2_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_product2_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesEComProductsListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab6").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //PRODUCTS
        try
        {
            if (active_sections.contains("products"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesProductsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_product_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_product_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesProductsListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab7").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //POINTS OF INTEREST
        try
        {
            if (active_sections.contains("poi"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesPOIsListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_points_of_interest_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_points_of_interest_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesPOIsListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab8").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //STAFF
        try
        {
            if (active_sections.contains("staff"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesStaffListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_staff_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_staff_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    //テキストを取得できなかった場合
                    intent = new Intent(activity, FavoritesStaffListActivity.class);
                }
                tabHost.addTab(tabHost.newTabSpec("tab9").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        //SERVICES
        try
        {
            if (active_sections.contains("services"))
            {
                //CREAR TAB ACTIVITIES
                Intent intent = null;
                String viewTitle = null;

                //キーからタイトル情報を取得する
                try
                {
                    intent = new Intent(activity, FavoritesServicesListActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    Utils.copyBundleValue("isTab", true, intent);
                    viewTitle = IPConstants.getKeySafely("app_std_services_view_title" + localeString);
                    if (viewTitle == null || viewTitle.length() == 0) {
                        viewTitle = IPConstants.getKeySafely("app_std_services_view_title");
                    }
                    viewTitle = getContext().getResources().getString(getContext().getApplicationContext()
                            .getResources()
                            .getIdentifier(StringUtils.normalizeForLocalization(viewTitle), "string",
                                    getContext().getPackageName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    intent = new Intent(activity, FavoritesServicesListActivity.class);
                }
                // This is the last tab; its position in the bar depends only on how many earlier
                // sections were enabled.
                tabHost.addTab(tabHost.newTabSpec("tab10").setIndicator(viewTitle).setContent(intent));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Paints once after all tabs exist, because the listener below fires only on later
        // changes.
        drawSelectedTab(tabHost);
        // Registered after the tabs are added, so adding tabs does not trigger repaints.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                onTabSwitched();
            }
        });

        //progress bar hide
        hideProgressDialog();
    }

    /**
     * Resolves one tab's look by layering style maps over fixed defaults; each property is parsed
     * on its own, so a missing or malformed key leaves just that property unchanged.
     */
    private class TabStyle{

        /**
         * Defaults used when neither map supplies a value: black background and border, white
         * text, no border or rounding.
         */
        private int backgroundColor=Color.BLACK;
        private int borderWidth=0; //borderWidth
        private float roundness=0; //roundness
        /**
         * Initial font is FontManager's result for a null family name, resolved when the style
         * object is created.
         */
        private Typeface fontFamily=FontManager.getInstance(getActivity()).getFont(null);
        private int textColor=Color.WHITE;
        private int borderColor=Color.BLACK;



        /**
         * Order is significant: normal is applied first, and selected values overwrite it key by
         * key.
         */
        public void applyStyles(HashMap<String, Object> normalStyle,
                                HashMap<String, Object> selectedStyle) {
            addStyle(normalStyle);
            addStyle(selectedStyle);
        }

        @SuppressWarnings("unchecked")
        private void addStyle(HashMap<String, Object> styleMap) {
            // Null or empty maps are skipped entirely, which is how drawTabHost applies only the
            // normal style.
            if (styleMap==null||styleMap.size()==0) return;

            try {
                // A missing key makes get return null, and the toString call throws, is caught and
                // logged, keeping the current colour.
                backgroundColor=ColorParser.parseColor(styleMap.get("background-color").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Parsed as float then truncated, so "1.5" becomes a width of 1.
                borderWidth=(int)Float.parseFloat(styleMap.get("border-width").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                roundness=Float.parseFloat(styleMap.get("roundness").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{

                fontFamily=FontManager.getInstance(getActivity()).getFont(styleMap.get("font-family").toString());
            }catch(Exception e){
                e.printStackTrace();
            }

            try {
                // ColorParser is given white as the fallback colour for the text.
                textColor=ColorParser.parseColor(styleMap.get("text-color").toString(), Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                borderColor=ColorParser.parseColor(styleMap.get("border-color").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Accessors return the merged values after applyStyles has run.
         */
        public int getBackgroundColor() {return backgroundColor;}
        public int getBorderWidth() {return borderWidth;}
        public float getRoundness() {return roundness;}
        public Typeface getFontFamily() {return fontFamily;}
        public int getTextColor() {return textColor;}
        public int getBorderColor() {
            return borderColor;
        }
    }

}
