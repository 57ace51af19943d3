/*
 * Shows a list of staff entries loaded from a REST endpoint, with the local database copy as a
 * fallback. onCreateContentView wires the retry, pull-to-refresh, item-click and scroll listeners,
 * then starts the first load. StaffsRestAsyncTask builds the request URL, fetches and parses it in
 * the background, hands the rows to onPrePostExecute on the UI thread, and then writes them to the
 * database. Scrolling near the end fetches nextDataUrl as a further page. The inherited flags
 * genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet decide whether results replace or
 * extend the list, and offlineListView rebuilds the list from the database when the device is
 * offline or a load fails.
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

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class StaffsListActivity extends ZenteTixListActivity {
	/**
	 * Set to null by resetParams and before full reloads; a null adapter means the next result
	 * builds a fresh adapter instead of appending.
	 */
	private StaffsArrayAdapter staffArrayAdapter;
	/**
	 * Carries the initial, retry and pull-to-refresh loads, kept apart from paging so cancelling
	 * one kind of load leaves the other running.
	 */
	private StaffsRestAsyncTask staffsTask;
	private StaffsRestAsyncTask loadMoreTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is built directly after the base class setup, so every listener and the
		// first load are in place once onCreate returns.
		onCreateContentView();
	}
	
	@Override
	public void onCreateContentView(){
		try{
			// Kept in the field so adapters built later, online, offline or filtered, all use the
			// same row layout.
			row  = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) 
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
			// The map button is wired only when location is wanted and the view exists in the
			// layout.
			if(wantGPS){
				if(mappa!=null) {
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}	
			}
			// The category picker is offered only when this list is not already limited to one
			// category.
			if(spinner!=null && !isCategorised){
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}	
			// Retry acts only when a connection is present; otherwise it just records haveNet as
			// false and leaves the offline view showing.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						if(haveNetConnection()){
							haveNet = true;
							// A full load with ptrTriggered false makes onPrePostExecute replace
							// the adapter and scroll back to the top.
							genericLoad = true;
							ptrTriggered = false;
							if(offlineBody!=null)
								offlineBody.setVisibility(View.GONE);
							if(loadingDialog!=null)
								showProgressDialog();
							// The previous full load is cancelled first so two loads do not both
							// try to replace the adapter.
							if(staffsTask!=null)
								staffsTask.cancel(true);
							staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
							staffsTask.run(staffsTask.setupRequest());
						}else{
							haveNet = false;
						}
					}catch(Exception e){
						e.printStackTrace();
					}	
				}
			});
			setTableHeaderTitle("staffs");
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	            @Override
	            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
	            	try{
		            	String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(), 
		            											DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		                // resetParams sets genericLoad false and drops the adapter; ptrTriggered
		                // still makes the result replace the rows and, when offline, makes
		                // offlineListView show its toast.
		                ptrTriggered = true;
		                resetParams();
		                if(staffsTask!=null)
		                	staffsTask.cancel(true);
		                staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
		                staffsTask.run(staffsTask.setupRequest());
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	            }
	        });
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try{
						// The row id is narrowed to an int and mapped to the entry's unique id; an
						// empty id opens nothing.
						final String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)){
							Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							// Arguments for the detail screen come first from this screen's
							// intent; when controller_args is present it is parsed as a JSON map,
							// and its context_args and legacy_args entries replace the intent
							// values.
							Object controller_args = null;
							Object context_args = null;
							Object legacy_args = null;
							try{
								 controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
								 context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
								 legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
								 Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller_args!=null ? controller_args.toString() : "<null>"));
								 Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args!=null ? context_args.toString() : "<null>"));
								 Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy_args!=null ? legacy_args.toString() : "<null>"));
							}catch(Exception e){
								e.printStackTrace();
							}
							try{
								if (controller_args!=null){
									 LinkedTreeMap<String,Object> ctlArgsHashMap = null;
									 try {
										 // If parsing fails the map stays null, the following get
										 // calls throw and are caught, and the intent values are
										 // kept.
										 ctlArgsHashMap = (LinkedTreeMap<String,Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
									 } catch(Exception e){e.printStackTrace();}
									 try{
										 context_args = ctlArgsHashMap.get("context_args");
									 }catch(Exception e){e.printStackTrace();}
									 try{
										 legacy_args = ctlArgsHashMap.get("legacy_args");
									 }catch(Exception e){e.printStackTrace();}
								}
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller_args!=null ? controller_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args!=null ? context_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy_args!=null ? legacy_args.toString() : "<null>"));
							}catch(Exception e){
								e.printStackTrace();
							}
							// Any argument still null falls back to the value saved in preferences
							// by an earlier click.
							if (controller_args==null){
								controller_args = AppPreference.getInstance(StaffsListActivity.this).getString("controller_args");
							}
							if (context_args==null){
								context_args = AppPreference.getInstance(StaffsListActivity.this).getString("context_args");
							}
							if (legacy_args==null){
								legacy_args = AppPreference.getInstance(StaffsListActivity.this).getString("legacy_args");
							}
							// Each argument that exists is put on the intent and saved back to
							// preferences, so a later detail screen gets the same arguments even
							// when this intent lacks them.
							if (controller_args!=null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
								Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("controller_args", controller_args.toString());
							}
							if (context_args!=null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
								Utils.copyBundleValue("context_args", context_args.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("context_args", context_args.toString());
							}
							if (legacy_args!=null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
								Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("legacy_args", legacy_args.toString());
							}
							startActivity(intent);
							// The ad request runs only when the third ad flag is set and an ad
							// manager exists.
							if(adBools[2] && mManager!=null)
				    			  mManager.requestAdAndShow(2000L);
						}
					}catch(ItemNotFoundException e){
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True when the list is empty or the last visible row is within one of the
					// end. Example: first 10, visible 8, total 18 gives 10+1+8=19>18, so true;
					// with total 20, 19>20 is false.
					boolean loadMore = totalItemCount == 0 || firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					// When every row fits on screen there is nothing to page toward, so the footer
					// is hidden.
					if(visibleItemCount == totalItemCount){
						tableFooter.setVisibility(View.GONE);
					}
					// Requiring a non-idle scroll state keeps layout-driven onScroll calls from
					// starting page loads, and isDataLoading stops a second page request while one
					// is in flight; genericLoad false makes the page append.
					if (loadMore && !isDataLoading  && mCurrentScrollState!=SCROLL_STATE_IDLE){
							genericLoad = false;
							try{
							// This is the activity's loadMore field, not the local flag above; it
							// gates whether paging is allowed at all.
							if(StaffsListActivity.this.loadMore && haveNetConnection() ){
								haveNet = true;
								try{
									Calendar now = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(now.getTime()));
									// An empty nextDataUrl or the marker EOF means there is no
									// further page, so no request starts.
									if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
										// Set before the request starts; it is cleared on every
										// path, including exceptions and the offline fallback.
										isDataLoading= true;
										
										// Only one page request is kept alive; a stale one is
										// cancelled before the next starts.
										if (loadMoreTask != null) {
											  loadMoreTask.cancel(true);
										}
										loadMoreTask = new StaffsRestAsyncTask(category_id, genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								}catch(RejectedExecutionException e){
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								}catch(Exception e){
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								}
							}else{
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
							}catch(IllegalStateException e){
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
					}
				}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});
			// Initial load: any task still running from an earlier call is cancelled before a new
			// full load starts.
			genericLoad = true;
			ptrTriggered = false;
			if(staffsTask!=null)
				staffsTask.cancel(true);
			if (loadMoreTask != null) {
				  loadMoreTask.cancel(true);
			}
			// Without a connection, or while a load is already in flight, the database copy is
			// shown instead of starting a request.
			if(haveNetConnection() && genericLoad && !isDataLoading){
				haveNet = true;
				// The list stays hidden until onPrePostExecute shows it for a non-empty result.
				mListView.setVisibility(View.GONE);
				staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
				staffsTask.run(staffsTask.setupRequest());
			}else
				offlineListView();
		}catch(NumberFormatException e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}catch(Exception e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	@Override
	public void resetParams(){
		genericLoad=false;
		loadMore = false;
		if(staffArrayAdapter != null && haveNetConnection()){
			haveNet = true;
			staffArrayAdapter.clear();
			staffArrayAdapter = null;
		}else
			haveNet=haveNetConnection();
		removePushExtras();
		nextDataUrl= "";
	}
	
	@Override
	public int getRowLayout(){
		return R.layout.staffs_list_row;
	}
	
	@Override
	public void offlineListView(){
		haveNet = false;
		Cursor cursor = mDatabaseHelper.getStaff();
		try{
			if(cursor.getCount()>0){
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(cursor);
				staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				mListView.setAdapter(staffArrayAdapter);
				// The hidden footer is detached when paging is off; any exception from the removal
				// is ignored.
				if(tableFooter.getVisibility() == View.GONE && !loadMore){
					try{
						mListView.removeFooterView(tableFooter);
					}catch(Exception e){}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only for a pull-to-refresh, not for the first load.
				if(ptrTriggered) showOfflineToast();
			}else{
				if(haveNetConnection()){
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}else{
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public float getDensity() {
		return getActivity().getResources().getDisplayMetrics().density;
	}
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        public void onClick(View v){
        	showPopup(StaffsListActivity.this);
        }
	};

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet){
		
	}

	@Override
	public void setVariablesForDataSets() {
		
	}
	
	/**
	 * Runs one request; categoryName holds the category used by the one-tier form of the URL.
	 */
	private class StaffsRestAsyncTask extends AsyncTask{
		String categoryName ="";

		StaffsRestAsyncTask(String categoryId, boolean genericLoad){
			super(getActivity(), false);
			categoryName = categoryId;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			boolean errorFlag = false;
			Log("URL CALLED: " + params[0]);
			if(haveNet){
				try{
					final String tableName = "app_staff";
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet,null,tableName,"NO");
					mDatabaseHelper.deleteData(mDeleteSet,tableName);
				}catch(Exception e){
					e.printStackTrace();
					errorFlag = true;
				}
			}
			// When offline, or after any failure, the UI thread clears isDataLoading and falls
			// back to the stored rows.
			if(!haveNet || errorFlag){
				try {
					 runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
						     isDataLoading = false;
						     offlineListView();
						 }
					 });
				}catch(Exception e){
					e.printStackTrace();
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			try{
				if (mDataSet!=null){
					// A pull-to-refresh or full load replaces the adapter, so results are not
					// added to old rows. Otherwise rows are appended, the last page's too.
					if((ptrTriggered || genericLoad) && staffArrayAdapter != null){
						staffArrayAdapter.clear();
						staffArrayAdapter = null;
					}
					if(staffArrayAdapter==null){
						staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
						mListView.setAdapter(staffArrayAdapter);
					}else{
						for(ConcurrentHashMap<String, String> object:mDataSet){
							staffArrayAdapter.add(object);
						}
					}
					if(genericLoad) offlineBody.setVisibility(View.GONE);
	        		// When paging is off the footer is hidden, and a full load also returns the
	        		// list to its first row.
	        		if(!loadMore){
		        		tableFooter.setVisibility(View.GONE);
			        	if(genericLoad) mListView.setSelection(0);
	        		}
				}else{
					offlineListView();
				}
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();
				if(tableFooter.getVisibility() == View.GONE && !loadMore){
					try{
						mListView.removeFooterView(tableFooter);
					}catch(Exception e){}
				}
				// A non-empty result makes the list visible; a null or empty one goes to the
				// nodata handling.
				if(mDataSet != null && mDataSet.size() > 0) 
					mListView.setVisibility(View.VISIBLE);
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}catch(Exception e){
				e.printStackTrace();
				isDataLoading = false;
			}
			// Cleared after every path so the next scroll can request another page.
			isDataLoading = false;
		}
		
		@Override
		public String setupRequest(){
			try{
				String lat = "0.0";
				String lng = "0.0"; 
				if(Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) 
						&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
					lat = URLEncoder.encode(Double.toString(gps.getLatitude()), "UTF-8");
					lng = URLEncoder.encode(Double.toString(gps.getLongitude()), "UTF-8");
				}
				String loc_url = "&lat=" + lat+ "&lng="+lng;
				if(Utils.hasBundleValue(getIntent(), "location_id")){
					Object tmp =  Utils.getBundleValue(getIntent(), "location_id");
					if(tmp!=null){
						loc_url += "&location_id=" + tmp.toString();
					}
				}
				if(!isOneTier){
					if(Utils.isNotEmpty(category_id)){
						String cat = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getstaff")+ "&category_id="+cat +loc_url;
					}else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
						String cat  = "";
						try{
							cat = URLEncoder.encode(parent_id, "UTF-8");
						}catch(Exception e){
							e.printStackTrace();
						}
						return getBaseUrl("getstaff")+ "&childrens_of="+cat + loc_url;
					}else{
						return getBaseUrl("getstaff") + loc_url;
					}
				}else{
					// The "all categories" label means no filter, so it is sent as an empty
					// category.
					if(categoryName.equalsIgnoreCase(getString(R.string.all_categories))) categoryName = "";
					loc_url += "&category="+URLEncoder.encode(categoryName, "UTF-8");
					return getBaseUrl("getstaff")+loc_url;
				}
			}catch(Exception e){
				// Any failure returns "EMPTY", which is then used as the request URL.
				e.printStackTrace();
				return "EMPTY";
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(staffsTask!=null)
			staffsTask.cancel(true);
		if(loadMoreTask!=null)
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
	 * Builds a category popup from the stored categories; when it closes, a chosen category
	 * filters the stored staff rows and replaces the adapter, with the "all categories" label
	 * turned into an empty filter. A popup closed without a choice leaves the list as it is.
	 */
	private void showPopup(final StaffsListActivity activity) {
		if(activity!=null) { 
			try {
				Cursor c = mDatabaseHelper.getStaffsCategory();
				window = new CategoryPopup(activity, c);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window!=null){
							try{
								String openNewActivity = window.getCategory();
								if(Utils.isNotEmpty(openNewActivity)){
									if(openNewActivity.equalsIgnoreCase(getString(R.string.all_categories))) openNewActivity = "";
									Cursor filteredDataSet = mDatabaseHelper.getFilteredStaffs(openNewActivity);
									staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, converter(filteredDataSet), wantGPS, haveNet, gps);
									mListView.setAdapter(staffArrayAdapter);
									// The filtered cursor is handed to manageCursor only after its
									// rows have been converted for the adapter.
									Utils.manageCursor(filteredDataSet);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				});
				// The category cursor is passed to manageCursor right after the popup is built,
				// before any dismissal.
				Utils.manageCursor(c);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
