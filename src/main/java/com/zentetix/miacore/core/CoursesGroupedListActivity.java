/*
 * Lists courses grouped under location section headers, loading them from a web service when
 * online and from the local database otherwise. onCreate reads the detail flag and calls
 * onCreateContentView, which wires the retry button, pull-to-refresh and row clicks, then starts a
 * LoadCoursesTask or falls back to offlineListView. The task fetches and parses the "getcourses"
 * data in the background, posts it to populateListView on the UI thread and saves it to the
 * app_courses table. If there is no network or parsing yields null, it shows cached rows instead.
 * The inherited flags haveNet, genericLoad, ptrTriggered and isDataLoading choose between these
 * paths, and each new load cancels the previous task held in coursesTask.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class CoursesGroupedListActivity extends ZenteTixListActivity implements ISectionedList{
	
	private LoadCoursesTask coursesTask;
	
	private CopyOnWriteArrayList<SectionListItem> mCourseNamesArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hasDetails changes only when the extra is present; a blank value defaults to "YES", and
		// without the extra the inherited value stays.
		if (getIntent().hasExtra("hasDetailViewActivity")) {
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");
			if (hasDetails == null || hasDetails.trim().equals("")) {
				hasDetails = "YES";
			}
		}
		gps = new GPSTracker(getActivity());
		onCreateContentView();
	}
	
	@Override
	public void onCreateContentView() {
		try {
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true, null);
			}
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true, null);
			}
			
			final Button changeLocation = (Button) headerContainer.findViewById(R.id.btn_change_location);
			changeLocation.setVisibility(View.GONE);
			
			// Retry only reloads when a connection is available, resetting the load flags and
			// cancelling any running task so one task at a time feeds the list.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						// The progress dialog is reshown only if one was already created.
						if(loadingDialog != null){
							showProgressDialog();
						}
						if (coursesTask != null) {
							coursesTask.cancel(true);
						}
						coursesTask = new LoadCoursesTask(genericLoad);
						coursesTask.run(coursesTask.setupRequest());
					}else{
						haveNet = false;
					}
				}
			});
			
			setTableHeaderTitle("activities");
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Update the LastUpdatedLabel
	                final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
	                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	     
	                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					// ptrTriggered makes the offline fallback show a toast. resetParams clears
					// genericLoad, so populateListView then leaves offlineBody as it is.
					ptrTriggered = true;
					resetParams();
					if (coursesTask != null) {
						coursesTask.cancel(true);
					}
					coursesTask = new LoadCoursesTask(genericLoad);
					coursesTask.run(coursesTask.setupRequest());
				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowid) {
					
					try {
						// A row id that cannot convert to an int, or a missing item, lands in the
						// catch blocks and the click does nothing.
						final int id = NumberUtils.safeLongToInt(rowid);
						final String uniqueIdStr = getUniqueId(id);
						
						// Rows without a unique id open nothing. Otherwise the detail controller
						// class is resolved by name through Factory, and an ad is requested when
						// adBools[2] is set.
						if(StringUtils.isNotEmpty(uniqueIdStr)){
							final Intent intent = new Intent(CoursesGroupedListActivity.this, Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
							intent.putExtra("uniqueid", uniqueIdStr);
							intent.putExtra("full_detail", false);
							intent.putExtra("fromGropView", "yes");
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000);
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			genericLoad = true;
			ptrTriggered = false;
			if (coursesTask != null) {
				coursesTask.cancel(true);
			}
			
			// A network load starts only when the inherited haveNet is true and no load is
			// running, and the list stays hidden until populateListView shows it; otherwise cached
			// data is shown at once.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				showProgressDialog();
				coursesTask = new LoadCoursesTask(genericLoad);
				coursesTask.run(coursesTask.setupRequest());
			}else{
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears paging state so the next request starts from the beginning.
	 */
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		nextDataUrl = "";
		removePushExtras();
	}
	
	@Override
	public void offlineListView() {
		
		haveNet = false;
		
		// The cursor is released by Utils.manageCursor below, after its rows have been converted.
		Cursor cursor = mDatabaseHelper.getAllCourses();
		
		if(cursor.getCount()>0)
		{
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(cursor);
			
			if(mOfflineDataSet != null) populateListView(mOfflineDataSet);
			
			if(ptrTriggered){
				showOfflineToast();
			}
		} else {
			// With no cached rows, current connectivity decides between the "nodata" and "nonet"
			// messages.
			if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
		}
		
		// On every branch the spinner is hidden and the pull-to-refresh indicator stopped.
		hideProgressDialog();
		Utils.manageCursor(cursor);
		mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.courses_list_row;
	}

	@Override
	public int getHeaderRowLayout() {
		return R.layout.section_view;
	}

	
	/**
	 * Header inflation and layout rules run in the finally block, so they are applied even if the
	 * lookups in the try block throw.
	 */
	@Override
	public View getSectionHeaderView(String sectionGravity)
	{
    	View mSectionView = mLayoutInflater.inflate(getHeaderRowLayout(), null); 
		RelativeLayout.LayoutParams sectionImgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams sectionTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	try {
    		ImageView sectionImg = (ImageView) mSectionView.findViewById(R.id.section_icon);
    		TextView sectionTitle = (TextView) mSectionView.findViewById(R.id.section_title);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
    		ImageView sectionImg = (ImageView) mSectionView.findViewById(R.id.section_icon);
    		TextView sectionTitle = (TextView) mSectionView.findViewById(R.id.section_title);
    		
    		sectionImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
    		sectionTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);
    		sectionImgParams.setMargins(5, 0, 5, 0);
    		// "left" and "center" both put the icon at the left with the title right of it, any
    		// other non-empty value mirrors that to the right, and an empty value leaves only
    		// vertical centring.
    		if (StringUtils.isNotEmpty(sectionGravity)) {
    			if(sectionGravity.equals("left")){
        			// for left
        			sectionImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        			sectionTitleParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
        		}else if(sectionGravity.equals("center")){
        			// for center
        			sectionImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        			sectionTitleParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
        		}else{
        			// for right
        			sectionImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        			sectionTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
        		}
    		}
    		sectionImg.setLayoutParams(sectionImgParams);
    		sectionTitle.setLayoutParams(sectionTitleParams);
		}
    	
    	return mSectionView;
	}
	
	/**
	 * Populate list view with provided data set
	 * It detects whether data set is empty
	 * @param dataSet
	 */
	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet){
		
		if(dataSet != null){
			
			// Section headers default to right gravity when the setting is absent or empty.
			String sSection = "right";
			
			if (IPConstants.app_settings.containsKey("app_std_courses_section_header_gravity")) {
				sSection = IPConstants.app_settings.get("app_std_courses_section_header_gravity");
				if(Utils.isEmpty(sSection)) {
					sSection = "right";
				}
			}
			
			// Rows are regrouped by location_name into section items before being wrapped in the
			// sectioned adapter.
			final CourseListGroupedViewAdapter courseGroupedAdapter = new CourseListGroupedViewAdapter(mContext, 
					getRowLayout(), getSectionHeaderListData(dataSet, "location_name"), hasDetails);
			final SectionedListAdapter mSectionedAdapter = new SectionedListAdapter(mLayoutInflater, "course", sSection, courseGroupedAdapter);
			
			if(genericLoad) offlineBody.setVisibility(View.GONE);
			
			mListView.setAdapter(mSectionedAdapter);
			
			// Any failure while removing the footer is ignored.
			if(tableFooter!=null){
				try{
					mListView.removeFooterView(tableFooter);
				} catch(Exception err) {
				
				}
			}
			
			// A non-null but empty set still shows the "nodata" state.
			if(dataSet!= null && dataSet.size() != 0 ) { 
				mListView.setVisibility(View.VISIBLE);
			}else{
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}
		}else{
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Groups rows into section items keyed by location_id. For example, rows A and C at location 2
	 * and B at location 1 come out as A, C, B when the sorted map lists location 2 first.
	 */
	private CopyOnWriteArrayList<SectionListItem> getSectionHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String key) {
		CopyOnWriteArrayList<SectionListItem> sectionIteams = new CopyOnWriteArrayList<SectionListItem>();
		Map<String, String> rowData = new HashMap<String, String>();
		Map<String, String> mMap = new HashMap<String, String>();
		
		for(ConcurrentHashMap<String, String> rd : dataSet){
			// A repeated location_id keeps the last name seen for it.
			mMap.put(rd.get("location_id"), rd.get(key));
		}
		
		mMap = ManipulateDataSets.sortMap(mMap, "byValue");
	      
	    Iterator<Map.Entry<String, String>> itr = mMap.entrySet().iterator();
	    
	    while(itr.hasNext()){
	         Map.Entry<String, String> pairs = itr.next();
	         String locationId = pairs.getKey();
	         String locationName = pairs.getValue();
	         
	         // The whole data set is rescanned for each location, keeping the input order within a
	         // section.
	         for(final Map<String, String> mData : dataSet){
	        	 String tagId = mData.get("location_id");
	        	 
		         if(StringUtils.equals(tagId, locationId)){
					// Each item carries only name and image, with the location id as its section
					// key.
					rowData = new HashMap<String, String>();
					rowData.put("name", mData.get("name"));
					rowData.put("image", mData.get("image"));
					
					SectionListItem item = new SectionListItem(rowData, locationId);
		        	 sectionIteams.add(item);
		         }
	         }
	    }
		
		return sectionIteams;
	}

	/**
	 * Class <code>LoadCoursesTask</code> is a subclass of <code>Async Task</code>
	 * It loads and displays courses from <code>JSON Object</code>
	 * and makes those available offline
	 * 
	 */
	private class LoadCoursesTask extends AsyncTask {
		
		LoadCoursesTask(boolean iSrefresh) {
			super(CoursesGroupedListActivity.this.getActivity(), false);
		}

		/**
		 * Runs off the UI thread. List updates are posted through runOnUiThread, while the
		 * database writes stay on this thread and so may finish after the list is shown.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			boolean excCaused = false;
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCourseDataSet;
			CoursesGroupedListActivity.this.Log("URL CALLED: " + urls[0]);
			if (haveNet) {
				String serviceResponse = queryRESTurl(CoursesGroupedListActivity.this.getActivity(), urls[0], offlineBody, loadingDialog);
				mCourseDataSet = parseJSON(serviceResponse);
				
				if(mCourseDataSet != null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onPrePostExecute(mCourseDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mCourseDataSet, null, "app_courses", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_courses");
				}else{ excCaused = true; }
			}
			
			// No network, or a null parse result, falls back to the cached rows.
			if (!haveNet || excCaused) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						offlineListView();
					}
				});
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		/**
		 * isDataLoading is cleared whether or not populating throws.
		 */
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCoursesArray) {
			try {
				populateListView(mCoursesArray);
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			
			isDataLoading = false;
		}
		
		@Override
		public String setupRequest() {
			return getBaseUrl("getcourses");
		}
	}
	
	@Override
	public void setVariablesForDataSets() {
	}
	
	/**
	 * The running task is cancelled before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (coursesTask != null) {
			coursesTask.cancel(true);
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
}
