/*
 * Loads the day's events from a REST endpoint, or from the local database when offline, and shows
 * them in a ViewPager. EventsRestAsyncTask fetches the events in the background, stores the raw
 * response and parses it through parseJSON. It posts the rows to onPrePostExecute on the UI
 * thread, then writes them to the app_events table. parseJSON also fills inherited state (tab and
 * detail settings, ad map, paging flags, ids to delete) that later steps read. onPrePostExecute
 * builds a tabbed adapter with a title indicator when active tab settings exist, and a single
 * pager otherwise. The category popup refilters whichever adapter was built.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tab titles and the tab maps are kept as two index-aligned lists. Titles are what the
 * indicator shows; the maps are what each page is built from.
 */
public class EventsViewPagerActivity extends ZenteTixListActivity {
    private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private EventsViewPagerAdapter mAdapter;
	private EventsSingleViewPagerAdapter mAdapterNew;
	private EventsRestAsyncTask eventAsyncTask;
	/**
	 * Static handle returned by getPagerActivity. onDestroy clears it only when it still refers to
	 * the instance being destroyed.
	 */
	private static EventsViewPagerActivity pagerActivity;
	private String request_type="";
	/**
	 * Set to true once onPrePostExecute finds at least one active tab, and never reset in this
	 * class. It decides which adapter the category popup updates.
	 */
	private boolean hasTabData;
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeTabs = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private ArrayList<String> events_tabs_title = new ArrayList<String>();

	/**
	 * Index of the currently selected page.
	 */
	protected int currentPage = 0;

	/**
	 * Capitalised "all categories" label. It is set as the single pager's category, and choosing
	 * it in the popup clears the category filter.
	 */
	private String seeAll = "";
	private class EventsRestAsyncTask extends AsyncTask {
	
		private  String request_type = "";
		public EventsRestAsyncTask(String request_type,boolean isPrefetching) {
			super(getActivity(), false);
		}
		@Override
		protected Void doInBackground(String... uri) {
			try {
				Log("URL CALLED VIEW PAGER: "+uri[0]);
				if (haveNetConnection()) {
					final String response = queryRESTurl(getActivity(), uri[0], offlineBody,loadingDialog);
					saveToSharedPref(response);
					// Besides returning the rows, parseJSON fills tab settings, mDeleteSet and
					// paging state as side effects, which onPrePostExecute and the delete below
					// rely on.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(response);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null,
							"app_events", "NO");
					
					mDatabaseHelper.deleteData(mDeleteSet, "app_events");
				} else {
					// This path never calls parseJSON, so no new tab settings arrive. Only those
					// already held can produce tabs.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = Utils.parseDataFromCursor(mDatabaseHelper
							.getEvents());
					if (data != null && data.size() > 0) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onPrePostExecute(data);
								
							}
						});
	
					} else {
						// An empty local cache while offline shows the "nonet" state instead of an
						// empty pager.
						handleExceptions(offlineBody, loadingDialog, "nonet");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the network, parsing or database steps ends in the "nodata"
				// state.
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}

			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			// Drops results from a task that has been replaced by a retry or onCreate, or nulled
			// in onDestroy. Only the latest task may touch the views.
			if (eventAsyncTask != this) {
				return;
			}
			try {
				if (spinner != null) {
					spinner.setVisibility(View.GONE);
					// Counts distinct non-null category_id values; the spinner is shown only when
					// there are two or more. Example: ids 3, 3, 5 give [3, 5], so it is visible.
					// Ids 3, 3 give [3], so it is hidden.
					ArrayList<String> catList = new ArrayList<String>();
					for (ConcurrentHashMap<String, String> jsonObject : mDataSet) {
						if (jsonObject.containsKey("category_id") && jsonObject.get("category_id") != null) {
							if (!catList.contains(jsonObject.get("category_id"))) {
								catList.add(jsonObject.get("category_id"));
							}
						}
					}
					spinner.setVisibility(catList.size() > 1 ? View.VISIBLE
							: View.GONE);
				}
				// getTabData puts titles at index 0 and tab maps at index 1, and these casts
				// depend on that order.
				Object[] objects = getTabData();
				events_tabs_title = (ArrayList<String>) objects[0];
				activeTabs = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) objects[1];
				
				if (activeTabs.size() > 0) {
					hasTabData = true;
				}
				mPager = (HackyViewPager) findViewById(R.id.pager);
				// Tabbed mode: the adapter gets the titles and maps, and the indicator is bound
				// starting at page 0. The indicator stays hidden in single-pager mode.
				if (hasTabData) {
					mPager.setOnPageChangeListener(new PageListener());
					mAdapter = new EventsViewPagerAdapter(
							getSupportFragmentManager(), events_tabs_title,
							activeTabs);
					mPager.setAdapter(mAdapter);
					mAdapter.setmCategoryName(categoryName);
					mIndicator.setViewPager(mPager, 0);
					mIndicator.setVisibility(View.VISIBLE);
				}else{
					
				
					mPager = (HackyViewPager) findViewById(R.id.pager);
					if (mDataSet != null && mDataSet.size() > 0) {
						
						// The single-pager adapter takes plain HashMaps, so each row is copied
						// entry by entry into a new map.
						ArrayList<HashMap<String, String>> hashList = new ArrayList<HashMap<String, String>>();
						
						for (ConcurrentHashMap<String, String> concurrentHashMap : mDataSet) {
							 HashMap<String, String> hashMapData = new HashMap<String, String>();
							  for (Map.Entry<String, String> entrySet : concurrentHashMap.entrySet()) {
								  hashMapData.put(entrySet.getKey(), entrySet.getValue());
							  }
							  hashList.add(hashMapData);
						}
						mAdapterNew = new EventsSingleViewPagerAdapter(
								getSupportFragmentManager(), hashList);
						mAdapterNew.setCategory(seeAll);
						mAdapterNew.setmCategoryName(categoryName);
						mPager.setAdapter(mAdapterNew);

		

					} else {
						// haveNet is refreshed by the retry button and chooses between the
						// "nodata" and "nonet" messages.
						if (haveNet)
							handleExceptions(offlineBody, loadingDialog,
									"nodata");
						else
							handleExceptions(offlineBody, loadingDialog,
									"nonet");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the catch as well, so the progress dialog is hidden even when building
			// the pager fails.
			hideProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		public  String setupRequest() {
			// Builds the request from the "getevents" base URL plus today's date and the task's
			// own request_type field, giving "<base>&date=<today>&request_type=<type>".
			return getBaseUrl("getevents") + "&" + "date="
					+ TimeDateUtils.getDateToday()+"&request_type="+request_type;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.pageviewer_pagetitles_events,
				R.id.pageviewer_pagetitles_events);
		// getPagerActivity returns whichever instance ran onCreate last, until it is destroyed.
		pagerActivity=this;
		try {
			// Computed before the content view and the first request, so the adapter and the popup
			// compare against the same string.
			seeAll = WordUtils.capitalize(getString(R.string.all_categories));
			onCreateContentView();
			// Any previous task is cancelled before the field is replaced. Replacing the field
			// also makes its late result fail the guard in onPrePostExecute.
			if(eventAsyncTask!=null){
				eventAsyncTask.cancel(true);
			}
			eventAsyncTask = new EventsRestAsyncTask(request_type,false);
			eventAsyncTask.run(eventAsyncTask.setupRequest());
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(offlineBody, loadingDialog, "nodata");
		}
	}

	@Override
	public int getRowLayout() {
		return 0;
	}

	@Override
	public void offlineListView() {

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

	}

	@Override
	public void onCreateContentView() {
		try {
			// The header is shown only when app_has_header equals "yes", ignoring case.
			// app_has_custom_header then chooses the "news" style over the default one.
			if (IPConstants.app_settings.containsKey("app_has_header")
					&& IPConstants.getKeySafely("app_has_header").equalsIgnoreCase(
							"yes")) {
				if(IPConstants.app_settings.containsKey("app_has_custom_header")&&IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase(
						"yes")){
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),tableHeader, "news");
				}else{
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(
						getActivity(), tableHeader, null);
				}

				// The title comes from app_std_news_view_title when not categorised and from
				// component otherwise. app_std_title_header_uppercase uppercases it in the default
				// locale.
				if (!isCategorised) {

					if (IPConstants.app_settings
							.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
						tvHeaderTitle.setText(IPConstants
								.getKeySafely("app_std_news_view_title")
								.toUpperCase(Locale.getDefault()));
					else
						tvHeaderTitle.setText(IPConstants
								.getKeySafely("app_std_news_view_title"));

				} else {
					if (IPConstants.app_settings
							.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
						tvHeaderTitle.setText(component
								.toUpperCase(Locale.getDefault()));
					else
						tvHeaderTitle.setText(Utils
								.capitalizeFirstLetters(component));
				}
			} else {
				// Without a header the view is hidden and also removed from the list; a failed
				// removal is ignored.
				tableHeader.setVisibility(View.GONE);
				try{
				mListView.removeHeaderView(tableHeader);}catch(Exception e){}

			}

			if(IPConstants.app_settings.containsKey("app_custom_events_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
			
			// The back button appears for categorised screens or the dashboard main container, and
			// the dashboard case also gets a different icon.
			if (isCategorised || NavigationHelper.isDashboardMainContainer(getIntent())) {
				if(mBackButton!=null){
					mBackButton.setVisibility(View.VISIBLE);
					mBackButton.setOnClickListener(backListener);
					if(NavigationHelper.isDashboardMainContainer(getIntent()))
						mBackButton.setIcon("f00a");
				}
			}
			// Hidden until onPrePostExecute has counted the categories.
			if(spinner!=null) {
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			// Retry resets the load flags, records connectivity in haveNet, swaps the offline view
			// for the progress dialog, and starts a fresh task in place of any running one.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						if (haveNetConnection())
							haveNet = true;
						else
							haveNet = false;
						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						if (loadingDialog != null)
							showProgressDialog();
						if(eventAsyncTask!=null){
							eventAsyncTask.cancel(true);
						}
						eventAsyncTask = new EventsRestAsyncTask(request_type,false);
						eventAsyncTask.run(eventAsyncTask.setupRequest());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
			
			// The indicator stays hidden until tab data arrives.
			mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
			mIndicator.setVisibility(View.GONE);
			// Reads app_event_tabs_color without a containsKey check. If this throws, the outer
			// catch skips the rest of the indicator and background setup.
			mIndicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_event_tabs_color"))));
			if(IPConstants.app_settings.containsKey("app_std_title_event_tabs_color")){
				mIndicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
			}

			mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			mIndicator.setFooterIndicatorHeight(10.0f);
			mIndicator.setFooterLineHeight(5.0f);
			// Both the pager and the indicator report page changes here, so currentPage follows
			// the visible tab.
			mIndicator.setOnPageChangeListener(new PageListener());
			
			
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered outside the try block, so the map button is wired up even if the header or
		// indicator setup failed. The map receives the current GPS position, the app_events table
		// and any category extra.
		mappa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent toMap = new Intent(EventsViewPagerActivity.this,
						LocationsOnMapActivity.class);
				toMap.putExtra("CurLat", gps.getLatitude());
				toMap.putExtra("CurLng", gps.getLongitude());
				toMap.putExtra("table", "app_events");
				if (getIntent().hasExtra("category"))
					toMap.putExtra("category",
							getIntent().getStringExtra("category"));
				Utils.copyBundleValue("isChild", true, toMap);
				startActivity(toMap);
			}
		});
	}
	@Override
	public void resetParams() {

	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String response) {
		// Walks the top-level keys. "settings" appends tab_settings and detail_settings entries to
		// inherited lists, and "data" turns each object into a string map with optString.
		// "adv_settings" fills adMap, with empty values stored as "", and then calls setAd. "next"
		// sets the next-page URL, and "deleted" replaces mDeleteSet.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			@SuppressWarnings("unchecked")
			Iterator<String> keys = jsonObject.keys();
			JSONArray settingsArray=null;
			while (keys.hasNext()) {
				String object = keys.next();
				if (object.equalsIgnoreCase("settings")) {
					JSONObject settings = jsonObject.getJSONObject(object);
					@SuppressWarnings("unchecked")
					Iterator<String> setKeys = settings.keys();
					while (setKeys.hasNext()) {
						String settingsKey = setKeys.next();
						if (settingsKey.equalsIgnoreCase("tab_settings")) {
							
							 settingsArray = settings
									.getJSONArray(settingsKey);
							if(settingsArray!=null&&settingsArray.length()>0){
								for (int i = 0; i < settingsArray.length(); i++) {
									JSONObject obj = settingsArray
											.getJSONObject(i);
									@SuppressWarnings("unchecked")
									Iterator<String> iterator = obj.keys();
									ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
									while (iterator.hasNext()) {
										String key = iterator.next();
										String value = obj.optString(key);
										hashMap.put(key, value);
		
									}
		
									tabSettingsDataSet.add(hashMap);
								}
							}
						} else if (settingsKey.equalsIgnoreCase("detail_settings")) {
							
							 settingsArray = settings
									.getJSONArray(settingsKey);
							if(settingsArray!=null&&settingsArray.length()>0){
								for (int i = 0; i < settingsArray.length(); i++) {
									JSONObject obj = settingsArray
											.getJSONObject(i);
									@SuppressWarnings("unchecked")
									Iterator<String> iterator = obj.keys();
									ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
									while (iterator.hasNext()) {
										String key = iterator.next();
										String value = obj.optString(key);
		
										hashMap.put(key, value);
		
									}
		
									detailSettingsDataSet.add(hashMap);
								}
							}
						}
		
					}
				}else if (object.equalsIgnoreCase("data")) {
					JSONArray data = jsonObject.getJSONArray(object);
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							@SuppressWarnings("unchecked")
							Iterator<String> iterator = obj.keys();
							ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
							while (iterator.hasNext()) {
								String key = iterator.next();
								String value = obj.optString(key);
		
								hashMap.put(key, value);
		
							}
		
							mDataSet.add(hashMap);
						}
					}
				}
				// A separate if rather than an else-if, so it is also checked for the keys the
				// chain above already handled.
				if (object.equalsIgnoreCase("adv_settings")) {
					JSONObject data = jsonObject.getJSONObject(object);
					@SuppressWarnings("unchecked")
					Iterator<String> iterator = data.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = data.optString(key);
						if (Utils.isEmpty(value))
							adMap.put(key, "");
						else
							adMap.put(key, value);
	
					}
					setAd();
				} else if (object.equalsIgnoreCase("next")) {
					nextDataUrl = jsonObject.optString(object);
				} else if (!loadMore && object.equalsIgnoreCase("deleted")) {
					if(mDeleteSet!=null){
						mDeleteSet.clear();
					}
					JSONArray ids = jsonObject.getJSONArray(object);
					if(ids.length()>0){
						for (int i = 0; i < ids.length(); i++) {
							String id = ids.optString(i);
							mDeleteSet.add(id);
						}
						
					}
				}
			}
			// More pages are expected only when this page has at least ten rows and a real next
			// URL. Example: 10 rows with next "p2" set loadMore. 9 rows set loadMore false and
			// force nextDataUrl to "EOF".
			sizeLimit = mDataSet.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
		
		return mDataSet;

	} catch (Exception e) {
		e.printStackTrace();
		handleExceptions(offlineBody, loadingDialog, "nodata");
	}
	return null;
	}
	
	

	/**
	 * Each tab needs a non-empty tab_name or a tab_language_key to be kept, and both lists grow
	 * together. Example: {active 1, tab_name "Today"}, {active 0}, {active 1, tab_language_key
	 * "past_tab"} gives the titles "Today" and the past-tab string, plus those two maps.
	 */
	private Object[] getTabData() {
		ArrayList<String> tabs = new ArrayList<String>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabSettings= new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		Object[] objects = {tabs,tabSettings};
		
		  
		   if (tabSettingsDataSet != null && tabSettingsDataSet.size() > 0) {

												for (ConcurrentHashMap<String, String> hashMaps : tabSettingsDataSet) {
						// Only tabs whose "active" value is "1" are shown.
						if (hashMaps.containsKey("active") && hashMaps.get("active") != null && hashMaps.get("active").equals("1")) {
							if (Utils.isEmpty(hashMaps.get("tab_name"))) {
								if(Utils.isNotEmpty(hashMaps.get("tab_language_key"))){
									tabs.add(getStringKey(hashMaps.get("tab_language_key")));
									tabSettings.add(hashMaps);
								}
								// If the Tab Name is missing [tab_name] in
								// Key.Then use default Language string by
								// checking the tab_language key
								
							} else {
								tabs.add(hashMaps.get("tab_name"));
								tabSettings.add(hashMaps);
							}							
						}
					}
			} 
		return objects;
	}

	/**
	 * Matches five known keys, ignoring case, and returns null for anything else. getTabData would
	 * add that null as a title.
	 */
	private String getStringKey(String key) {
		if (Utils.isNotEmpty(key)) {
			if (key.equalsIgnoreCase("today_tab")) {
				return getString(R.string.app_events_tab_name_today);
			} else if (key.equalsIgnoreCase("current_tab")) {
				return getString(R.string.app_events_tab_name_present);
			} else if (key.equalsIgnoreCase("future_tab")) {
				return getString(R.string.app_events_tab_name_future);
			} else if (key.equalsIgnoreCase("past_tab")) {
				return getString(R.string.app_events_tab_name_past);
			} else if (key.equalsIgnoreCase("occurrent_tab")) {
				return getString(R.string.app_events_tab_name_ocurrent);
			} 
		} 
		return null;
	}
	
	/**
	 * Returns whatever putString reports, and stores the whole raw response under
	 * "last_settings_json".
	 */
	private boolean saveToSharedPref(String response) {
        return mAppPreference.putString("last_settings_json", response);
	}
	
	/**
	 * Keeps currentPage current, so the category popup can rebind the indicator to the tab the
	 * user was on.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}

	}
	public static EventsViewPagerActivity getPagerActivity(){
		return pagerActivity;
	}

	@Override
	public void setVariablesForDataSets() {
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		// Cancels the task and nulls the field, so a result that still arrives fails the guard in
		// onPrePostExecute.
		if(eventAsyncTask!=null){
			eventAsyncTask.cancel(true);
			eventAsyncTask = null;
		}
		// Only clears the static handle if a newer instance has not already replaced it.
		if (pagerActivity == this) {
			pagerActivity = null;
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
	 * Tapping the spinner opens the category popup.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(EventsViewPagerActivity.this);
		}
	};
	/**
	 * Categories come from the database for the intent's location_id. On dismiss, an empty choice
	 * is ignored. Otherwise the chosen category, or "" for seeAll, is set on the active adapter,
	 * and the adapter is re-attached so the pages are rebuilt.
	 */
	private void showPopup(EventsViewPagerActivity activity) {
		if (activity != null) {
			try {
				Cursor catCursor = mDatabaseHelper.getEventsCategory(getIntent().getStringExtra("location_id"));
				window = new CategoryPopup(activity,catCursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category = window.getCategory();
								if (Utils.isNotEmpty(category)) {
									if(hasTabData){
										if(category.equals(seeAll))
											mAdapter.setmCategoryName("");
										else
											mAdapter.setmCategoryName(category);
										mAdapter.notifyDataSetChanged();
										mPager.setAdapter(mAdapter);
										// Rebinding resets the indicator, so currentPage is passed
										// to keep the same tab selected.
										mIndicator.setViewPager(mPager, currentPage);
									
									}else{
										if(category.equals(seeAll))
											mAdapterNew.setmCategoryName("");
										else
											mAdapterNew.setmCategoryName(category);
									
										mAdapterNew.notifyDataSetChanged();
										mPager.setAdapter(mAdapterNew);
									}
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
				Utils.manageCursor(catCursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
