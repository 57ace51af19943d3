/*
 * Shows a list of events, fetched from a web URL when online and read from the local database when
 * offline or when a fetch cannot start. onCreateContentView wires retry, pull-to-refresh,
 * item-click, scroll and category listeners, then starts the first load. Each network load runs in
 * an EventsRestAsyncTask, which builds its URL in setupRequest, parses the response off the UI
 * thread and hands the rows to onPrePostExecute on the UI thread. That method either replaces the
 * adapter or appends to it, depending on the shared flags genericLoad, ptrTriggered and loadMore.
 * Fetched rows are also written to the app_events table so offlineListView can show them later.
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
 * ListViewActivity for the view all Events
 */
public final class EventsListActivity extends ZenteTixListActivity {

	/**
	 * Backs the list. It is rebuilt on a generic load or a pull-to-refresh and appended to when a
	 * later page arrives; when it is null, the next result builds a new adapter.
	 */
	private EventsArrayAdapter mEventsArrayAdapter;
	/**
	 * Runs the first load, retry, refresh and category loads; the previous task is cancelled each
	 * time before this field is replaced.
	 */
	private EventsRestAsyncTask eventAsyncTask;
	/**
	 * Kept apart from eventAsyncTask so the next-page request can be cancelled on its own.
	 */
	private EventsRestAsyncTask loadMoreTask;
	
	private String request_type = null;
	
	/**
	 * Filled from the launching intent, "" when the extra is absent. It filters database queries
	 * and, for apps with a single location, is appended to the request URL.
	 */
	private String location_id = "";
	/**
	 * Cleared on refresh and on choosing the all-categories entry; set to the first matching row's
	 * category_id when a category is picked from the popup.
	 */
	private String current_category_id = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A null bundle value becomes "", so later isNotEmpty checks skip the location filter.
		location_id = Utils.getBundleValue(this.getIntent(), "location_id")!=null?Utils.getBundleValue(this.getIntent(), "location_id").toString():"";
		onCreateContentView();
		hideProgressDialog();
	}
	
	/**
	 * Initial creation
	 */
	@Override
	public void onCreateContentView()
	{
		// Any failure during setup is printed and swallowed, so the activity stays open with
		// whichever listeners were attached before the failure.
		try {
			//row layout resource
			row = getRowLayout();
			if(IPConstants.app_settings.containsKey("app_custom_events_bg"))
			{
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
			}
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry checks connectivity again and forces a generic load, so the result
					// replaces the list instead of being appended.
					haveNet = haveNetConnection();
					genericLoad = true;
					ptrTriggered = false;
					if(offlineBody != null){
						offlineBody.setVisibility(View.GONE);
					}
					showProgressDialog();
					
		        	// Cancels the running task first so two responses do not both write the
		        	// adapter.
		        	if(eventAsyncTask!=null)eventAsyncTask.cancel(true);
					eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
					String url = eventAsyncTask.setupRequest();
					Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
					eventAsyncTask.run(url);
				}
			});
			setTableHeaderTitle("events");

			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) 
				{
					// Only the popup selection is cleared here; the request below is still built
					// from category_id.
					current_category_id = "";
					// Do work to refresh the list here.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Because ptrTriggered is set, onPrePostExecute drops the old adapter and
					// offlineListView shows the offline toast. resetParams also sets genericLoad
					// and loadMore to false and empties nextDataUrl.
					ptrTriggered = true;
					resetParams();
					if(eventAsyncTask!=null)eventAsyncTask.cancel(true);
					eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
					String url = eventAsyncTask.setupRequest();
					Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
					eventAsyncTask.run(url);
				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) 
				{
						try {
							// An empty unique id skips the click; an unknown row raises
							// ItemNotFoundException, which is caught below.
							String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));

							if(StringUtils.isNotEmpty(uniqueId)){
								
								Intent eventDetail = new Intent(EventsListActivity.this, Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
								eventDetail.putExtra("uniqueid", uniqueId);
								
								eventDetail.putExtra("adMap", EventsListActivity.this.adMap);
								eventDetail.putExtra("isChild", true);
								Object controller_args = null;
								Object context_args = null;
								Object legacy_args = null;
								// Reads the three argument sets from the launching intent; if one
								// read throws, the ones not yet read stay null.
								try{
									// C args
									controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
									
									// Context args
									context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
									
									// Legacy Args
									legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
									
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller_args!=null?controller_args.toString():"<null>"));
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args!=null?context_args.toString():"<null>"));
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy_args!=null?legacy_args.toString():"<null>"));
								}
								catch(Exception e){
									e.printStackTrace();
								}
								try{
									// When controller_args is present, its JSON is parsed and its
									// context_args and legacy_args entries replace the intent
									// values. A key missing from the map sets that value to null,
									// which the preference fallback below then fills. A failed
									// parse leaves the map null, so each get throws and is caught,
									// keeping the intent values.
									if(controller_args != null){
										LinkedTreeMap mLinkedTreeMap = null;
		
										try{
											mLinkedTreeMap = (LinkedTreeMap)JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
										}catch(Exception e){
											e.printStackTrace();
										}
										try{
											context_args = mLinkedTreeMap.get("context_args");
										}catch(Exception e){
											e.printStackTrace();
										}
										
										try{
											legacy_args = mLinkedTreeMap.get("legacy_args");
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller_args!=null?controller_args.toString():"<null>"));
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args!=null?context_args.toString():"<null>"));
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy_args!=null?legacy_args.toString():"<null>"));
								}
								catch(Exception e){
									e.printStackTrace();
								}
								
								//Fall back to the stored args
								if(controller_args == null){
									controller_args=AppPreference.getInstance(EventsListActivity.this).getString("controller_args");
								}
								
								if(context_args == null){
									context_args=AppPreference.getInstance(EventsListActivity.this).getString("context_args");
								}
								
								if(legacy_args == null){
									legacy_args=AppPreference.getInstance(EventsListActivity.this).getString("legacy_args");
								}
								
								// Each non-null argument is copied as a string into the detail
								// intent and saved back to preferences, so a later click that
								// lacks it can reuse it.
								if(controller_args!=null){
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
									Utils.copyBundleValue("controller_args", controller_args.toString(), eventDetail);
        							AppPreference.getInstance(EventsListActivity.this).putString("controller_args", controller_args.toString());
								}
								if(context_args!=null){
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
									Utils.copyBundleValue("context_args", context_args.toString(), eventDetail);
        							AppPreference.getInstance(EventsListActivity.this).putString("context_args", context_args.toString());
								}
								if(legacy_args!=null){
									Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
									Utils.copyBundleValue("legacy_args", legacy_args.toString(), eventDetail);
        							AppPreference.getInstance(EventsListActivity.this).putString("legacy_args", legacy_args.toString());
								}
								EventsListActivity.this.startActivity(eventDetail);	
								
								//Show interstitial ad
								if(adBools[2] &&  mManager != null)
								{
					    			mManager.requestAdAndShow(2000L);
								}

							}
						} catch (ItemNotFoundException inf){
							inf.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
				}
			});
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view,int firstItem, final int visibleitem, final int totalItem) 
				{
					// When every row fits on screen there is no next page to scroll to, so the
					// footer is hidden.
					if(visibleitem==totalItem) tableFooter.setVisibility(View.GONE);
					// True once the last row is visible: firstItem 10, visibleitem 5, totalItem 15
					// gives 16 > 15, while firstItem 9 gives 15 > 15, false.
					boolean reachEnd =(firstItem+1+visibleitem > totalItem);
					// Needs no page load in flight and a scroll that is not idle, so layout passes
					// alone do not trigger a page request.
					if(reachEnd && !isDataLoading  && mCurrentScrollState != SCROLL_STATE_IDLE)
					{
						// Marks this as a next-page load, so onPrePostExecute appends the rows
						// when ptrTriggered is also false.
						genericLoad = false;
						try{
							if (loadMore && haveNetConnection())
							{
								haveNet = true;
								try{
									Calendar calendar = Calendar.getInstance(getApplicationContext().getResources().getConfiguration().locale);
				    				tvFooterDate.setText(TimeDateUtils.formatWithLocale2(calendar.getTime()));
									// An empty nextDataUrl or "EOF" means no further page; the
									// footer is still made visible in that case.
									if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
										// Set before the request and cleared at the end of
										// onPrePostExecute, which blocks duplicate page requests
										// while this one runs.
										isDataLoading = true;
										if(loadMoreTask!=null)loadMoreTask.cancel(true);
										loadMoreTask = new EventsRestAsyncTask(category_id, genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									
									tableFooter.setVisibility(View.VISIBLE);
								}
								catch(RejectedExecutionException e)
								{
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								}
								catch(Exception e)
								{
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);								
								}
							}
							else
							{	
								haveNet = false;
								tableFooter.setVisibility(View.GONE);								
							}
						}
						catch(IllegalStateException e)
						{
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					mCurrentScrollState = scrollState;
				}
			});
			
			// The category picker is offered only when the list is not already categorised.
			if(spinner!=null && !isCategorised)
			{
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			// Before the first load, any running tasks are cancelled. The network is used when
			// haveNet is set and no page is loading; otherwise rows come from the database.
			genericLoad = true;
			ptrTriggered = false;
			if(eventAsyncTask!=null)eventAsyncTask.cancel(true);	
			if(loadMoreTask!=null)loadMoreTask.cancel(true);
			if(haveNet && genericLoad && !isDataLoading)
			{
				haveNet = true;
				// The list stays hidden until onPrePostExecute makes it visible or shows the
				// no-data state.
				mListView.setVisibility(View.GONE);				
				eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
				String url = eventAsyncTask.setupRequest();
				Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
				eventAsyncTask.run(url);
			}
			else offlineListView();
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Resources.NotFoundException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void resetParams()
	{
		// Clears the load flags. The adapter is dropped only when online, so the offline rows stay
		// until fresh data arrives. The empty nextDataUrl stops page requests from the scroll
		// listener.
		genericLoad = false;
		loadMore = false;
		if(haveNetConnection())
		{
			haveNet = true;
			if(mEventsArrayAdapter != null)
			{
				mEventsArrayAdapter.clear();
				mEventsArrayAdapter = null;
			}
			
		} else {
			haveNet = false;
		}
		removePushExtras();
		nextDataUrl = "";
	}
	
	/**
	 * Opens the category popup for the current location.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		 
        public void onClick(View v) { 	
        	showPopup(EventsListActivity.this);
        }
    };

    private void showPopup(final EventsListActivity activity) {
    	if(activity != null)
    	{
    		try{
    			// The popup is built from the location's categories. On dismiss, the chosen name
    			// is used to re-query events from the database rather than the network.
    			Cursor categories = mDatabaseHelper.getEventsCategoriesByLocationId(location_id);
        		window = new CategoryPopup(activity, categories);
        		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
    				@Override
    				public void onDismiss() {
    					if(window != null)
    					{
    						try{
    							String categoryName = window.getCategory();
    							if(Utils.isNotEmpty(categoryName))
    							{
    								// The all-categories label turns into "" through the
    								// assignment to current_category_id, so the query below is
    								// given "" as the category name.
    								categoryName = categoryName.equalsIgnoreCase(getString(R.string.all_categories)) ? (current_category_id = "") : categoryName;
    								Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : " + categoryName);
    								Cursor c = mDatabaseHelper.getEventsByLocationIdAndCategoryName(location_id, categoryName);
    								Logger.onChannel(Channel.DEBUG, "# FOUND " + c.getCount() + " ELEMENTS.");
    								
    								CopyOnWriteArrayList<ConcurrentHashMap<String, String>> map = converter(c);
    								// With at least one match, a copy becomes the online data set
    								// and the first row's category_id is recorded. A new task
    								// built with generic true is used only to run onPrePostExecute
    								// here, which replaces the adapter. The rows are then written
    								// back to app_events.
    								if(map != null && map.size() > 0){
    									mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>)map.clone();
    									String category_id = map.get(0).get("category_id");
    									    										
    									current_category_id = category_id;
    									categoryName = category_id;
    									eventAsyncTask = new EventsRestAsyncTask(categoryName, true);
    									eventAsyncTask.onPrePostExecute(map);
    									
    									mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_events", "no");
    									mDatabaseHelper.deleteData(mDeleteSet, "app_events");
    								}
    								Utils.manageCursor(c);
    							}
    						}
    						catch(Exception e)
    						{
    							e.printStackTrace();
    						}
    					}
    				}
    			});
        		Utils.manageCursor(categories);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }

	@Override
	public void offlineListView()
	{
		Cursor cursor= null;
		try
		{
			haveNet = false;
			// Reads the extra again, so a missing extra now leaves location_id null and the
			// location-free queries are used.
			location_id = getIntent().getStringExtra("location_id");
			if(Utils.isNotEmpty(location_id))
			{
				// Filters by category only when the intent carries a category extra and
				// category_id is non-empty; otherwise "" is passed.
				if(getIntent().hasExtra("category")  && Utils.isNotEmpty(category_id))
				{
					cursor = mDatabaseHelper.getFilteredEvents(category_id, location_id);
				} 
				else 
				{
					cursor = mDatabaseHelper.getFilteredEvents("", location_id);
				}
			} else {
				if(getIntent().hasExtra("category")  && Utils.isNotEmpty(category_id))
				{
					cursor = mDatabaseHelper.getFilteredEvents(category_id);
				}
				else
				{
					cursor = mDatabaseHelper.getFilteredEvents("");
				}
			}
			
			// A null cursor throws here and ends in the no-data state from the catch below.
			if(cursor.getCount()>0){
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(cursor);
				mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), row,
	        			converter(cursor), wantGPS, haveNet, gps, "");
				
				mListView.setAdapter(mEventsArrayAdapter);
				// The footer is removed when it is hidden and no more pages are expected.
				if(tableFooter.getVisibility()==View.GONE && !loadMore) {
					try{
						mListView.removeFooterView(tableFooter);
					}
					catch(Exception e){e.printStackTrace();}
				}
				mListView.setVisibility(View.VISIBLE);
				if(ptrTriggered) showOfflineToast();	
			}else {
				//Show Api Fail Instead.
				if(haveNetConnection()){
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}else{
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
				}
			}
			
		}
		catch(Exception e){
			// Show Api Fail Instead.
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}
		// Runs after every path, including the catch, so the cursor is released, the progress
		// dialog is hidden and the refresh spinner stops.
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2; 
	}
	
	@Override
	protected void onDestroy() {
		//Cancel background tasks
		if(eventAsyncTask!=null)eventAsyncTask.cancel(true);
		// Both tasks are cancelled before the activity is torn down so neither keeps posting
		// results to it.
		if(loadMoreTask!=null)loadMoreTask.cancel(true);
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
	 * Each constructor call writes the shared genericLoad flag, so creating a task also changes
	 * how a task still running will treat its result. categoryName is used only when building the
	 * one-tier URL.
	 */
	private class EventsRestAsyncTask extends AsyncTask{
		String categoryName = "";
		EventsRestAsyncTask(String categoryName, boolean generic) {
			super(EventsListActivity.this.getActivity(), false);
			this.categoryName = categoryName;
			genericLoad = generic;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			EventsListActivity.this.showProgressDialog();
		}
		
		@Override
		protected Void doInBackground(final String...params)
		{
			// params[0] is the request URL. When online, the parsed rows are posted to the UI
			// thread and then saved to app_events on this thread, after which mDeleteSet is
			// removed from the table. If the fetch throws, onPrePostExecute is not reached for
			// this request.
			EventsListActivity.this.Log("URL CALLED: " + params[0]);
			try {
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(EventsListActivity.this.getActivity(),params[0],offlineBody,loadingDialog));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_events");
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineBody.setVisibility(View.VISIBLE);
						}
					});
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			EventsListActivity.this.hideProgressDialog();
		}

		/**
		 * after http call the data is set into list view
		 */
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
		{
			// Replaces or appends. A page load with genericLoad and ptrTriggered both false adds
			// 10 new rows to an adapter holding 20, giving 30; a refresh builds a new adapter with
			// only the 10. ptrTriggered is cleared only by retry and the first load, so pages
			// loaded after a pull-to-refresh also replace the list.
			try 
			{
				if(result!=null)
				{
					if((ptrTriggered || genericLoad) && mEventsArrayAdapter != null)
					{
						mEventsArrayAdapter.clear();
						mEventsArrayAdapter = null;
					}
					if (mEventsArrayAdapter == null) 
					{
						mEventsArrayAdapter = new EventsArrayAdapter(EventsListActivity.this.getActivity(), row, result,
								wantGPS, haveNet, gps, "");
					}
					else
					{
						for (ConcurrentHashMap<String, String> element : result)
							mEventsArrayAdapter.add(element);
					}
					if(genericLoad)offlineBody.setVisibility(View.GONE);
					// The adapter is set again even after appending.
					mListView.setAdapter(mEventsArrayAdapter);

					// With no more pages, the footer is hidden, and a generic load scrolls back to
					// the first row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if(genericLoad)mListView.setSelection(0);
					} 
				}
				mPullRefreshListView.onRefreshComplete();
				EventsListActivity.this.hideProgressDialog();
				if(tableFooter.getVisibility()==View.GONE && !loadMore) {
					try{
						mListView.removeFooterView(tableFooter);
					}
					catch(Exception e){}
				}
				// A null or empty result shows the no-data state; any other result shows the list.
				if(result==null || result.size()==0){
					//Show Api Fail Instead.
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}else{
					//Show API Success Instead
					mListView.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			} 
			// Cleared after every pass, including a caught exception, so scrolling can request the
			// next page.
			isDataLoading = false;
		}
		
		@Override
		public String setupRequest() {
			try 
			{
				// Coordinates stay 0 unless the intent says has_distance is "yes", giving
				// "&lat=0.0&lng=0.0". A negative value such as -33.8 passes through the encoder
				// unchanged.
				double lat = 0d;
				double lng = 0d;
				if(getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) 
						&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes"))
				{
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				
				String append = "&lat="+ URLEncoder.encode(lat+"","UTF-8") + "&lng=" + URLEncoder.encode(lng+"","UTF-8");
				
				String app_std_is_multilocation_val = IPConstants.getKeySafely("app_std_is_multilocation_app");
				// Multi-location apps send the default location id from preferences without
				// encoding; other apps send location_id only when it is non-empty.
				if( app_std_is_multilocation_val != null && app_std_is_multilocation_val.compareToIgnoreCase("YES") == 0 )
				{
					append += "&location_id="+AppPreference.getInstance(EventsListActivity.this.mContext).getString("default_location_id");
				}
				else
				{
					if(Utils.isNotEmpty(location_id))
					{
						append += "&location_id="+location_id;
					}
				}
				
				// Without one tier, a category id wins, then the parent filter when break_tree is
				// "yes", then no filter. For example, id "5" gives base +
				// "&category_id=5&lat=...". A failed parent encoding sends an empty childrens_of.
				if(!isOneTier)
				{
					if(Utils.isNotEmpty(category_id))
					{
						String categoryID=URLEncoder.encode(category_id,"UTF-8");
						return getBaseUrl("getevents") + "&category_id=" + categoryID + append;
					}
					else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id))
					{
						String parent="";
						try{
							parent = URLEncoder.encode(parent_id,"UTF-8");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						return getBaseUrl("getevents") + "&childrens_of=" + parent + append;
					}
					else 
					{
						return getBaseUrl("getevents") + append;
					}
				}
				else
				{
					// The all-categories label is sent as an empty category; here the coordinates
					// come before the category, unlike the branches above.
					if(categoryName.equalsIgnoreCase(getString(R.string.all_categories)))categoryName = "";
					
					String str = append + "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					 
					return getBaseUrl("getevents")+ str;
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				// UTF-8 is always supported in Java, so this branch is not expected. If it were
				// taken, callers would log and run an empty URL.
				e.printStackTrace();
				return "";
			}
		}
	}

	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		
	}

	@Override
	public void setVariablesForDataSets() {
		
	}
}
