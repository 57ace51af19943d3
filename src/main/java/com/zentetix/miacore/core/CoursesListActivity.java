/*
 * Shows a pull-to-refresh list of the courses for the location id stored in preferences as
 * default_location_id. With a connection, loadCourses cancels any running LoadCoursesTask, clears
 * the online and delete sets and starts a new task. The task parses the response, writes it to
 * app_courses and removes the rows in mDeleteSet. Back on the UI thread it either fills the list
 * or falls back to offlineListView. Without a connection, offlineListView reads the stored courses
 * for that location, or all stored courses when no location is set. A static reference lets other
 * screens reach the live instance.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The courses of the user's default location (coursesviewcontroller): loaded from "getcourses"
 * for that location, cached in app_courses and read back from there when offline. A tap opens the
 * course detail. onFakeRestart reloads the list, after a logout or a change of the default
 * location made on another screen.
 */
public final class CoursesListActivity extends ZenteTixListActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
	 * newer instance created before the old one is destroyed keeps its reference.
	 */
	private static CoursesListActivity coursesListActivity;

	/**
	 * The most recently started task; a result from any other task is dropped when it arrives.
	 */
	private LoadCoursesTask coursesTask;
	/**
	 * Captured when a load starts and read by setupRequest, so the request uses the location of
	 * that load.
	 */
	private String default_location = "";

	public static CoursesListActivity getCoursesListActivity() {
		return coursesListActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coursesListActivity = this;
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
			}

			// The header may not contain this button, hence the null checks; where it exists it is
			// hidden.
			final Button changeLocation = headerContainer != null ? (Button) headerContainer.findViewById(R.id.btn_change_location) : null;
			if (changeLocation != null) {
				changeLocation.setVisibility(View.GONE);
			}

			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFakeRestart();
				}
			});

			setTableHeaderTitle("activities");

			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Marks the load as user-triggered, so offlineListView shows the offline toast
					// if it falls back to the cache.
					ptrTriggered = true;
					resetParams();
					loadCourses();
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
					try {
						// The row id is narrowed to an int for getUniqueId; a row without a unique
						// id opens nothing.
						String uniqueId = getUniqueId(NumberUtils.safeLongToInt(rowid));
						if (Utils.isNotEmpty(uniqueId)) {
							Intent intent = new Intent(CoursesListActivity.this,
									Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
							intent.putExtra("uniqueid", uniqueId);
							intent.putExtra("full_detail", false);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			genericLoad = true;
			ptrTriggered = false;
			// A load is started only online and when none is already running; otherwise the cached
			// list is shown.
			if (haveNet && !isDataLoading) {
				mListView.setVisibility(View.GONE);
				showProgressDialog();
				loadCourses();
			} else {
				offlineListView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reloads the courses of the (maybe changed) default location. */
	public void onFakeRestart() {
		// The network state is read again because it may have changed since the screen was built.
		haveNet = haveNetConnection();
		genericLoad = true;
		ptrTriggered = false;
		if (offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		if (haveNet) {
			showProgressDialog();
			loadCourses();
		} else {
			offlineListView();
		}
	}

	private void loadCourses() {
		default_location = mAppPreference.getString("default_location_id");
		// A missing preference becomes empty, so the request ends in "&location_id=" rather than
		// "&location_id=null".
		if (default_location == null) {
			default_location = "";
		}
		if (coursesTask != null) {
			// Cancelling the previous task, together with the identity check in its UI callback,
			// keeps an older response from replacing the new list.
			coursesTask.cancel(true);
		}
		isDataLoading = true;
		// parseJSON adds each answer to mOnlineDataSet: a reload starts it afresh
		mOnlineDataSet.clear();
		// Deletions gathered during an earlier load must not be applied by this one.
		mDeleteSet.clear();
		coursesTask = new LoadCoursesTask();
		coursesTask.run(coursesTask.setupRequest());
	}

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
		String location = mAppPreference.getString("default_location_id");
		// An empty location reads every stored course instead of an empty filtered set.
		Cursor cursor = Utils.isNotEmpty(location) ? mDatabaseHelper.getCoursesByLocation(location) : mDatabaseHelper.getAllCourses();
		if (cursor.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(cursor);
			// The cached rows are shown on their own; online results from before are discarded.
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			populateListView(mOfflineDataSet);
			if (ptrTriggered) {
				showOfflineToast();
			}
		} else if (haveNetConnection()) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} else {
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		// All three branches reach this point, so the spinner and the pull-to-refresh indicator
		// are stopped on every offline path.
		hideProgressDialog();
		Utils.manageCursor(cursor);
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.courses_list_row;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// A null or empty set hides the list and shows the "nodata" message, and no adapter is
		// set.
		if (dataSet == null || dataSet.size() == 0) {
			mListView.setVisibility(View.GONE);
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			return;
		}
		// the cache keeps no picture: its rows show the app icon
		for (ConcurrentHashMap<String, String> course : dataSet) {
			if (!course.containsKey("image")) {
				course.put("image", "");
			}
		}
		CourseSelectionArrayAdapter adapter = new CourseSelectionArrayAdapter(mContext, getRowLayout(), dataSet);
		if (genericLoad) {
			offlineBody.setVisibility(View.GONE);
		}
		mListView.setAdapter(adapter);
		// removeFooterView is wrapped so a failure there does not stop the list from being shown.
		if (tableFooter != null) {
			try {
				mListView.removeFooterView(tableFooter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/** Loads the courses of the default location and caches them. */
	private class LoadCoursesTask extends AsyncTask {

		LoadCoursesTask() {
			super(CoursesListActivity.this.getActivity(), false);
		}

		@Override
		public String setupRequest() {
			// For example, default_location "12" gives the getcourses base URL followed by
			// "&location_id=12".
			return getBaseUrl("getcourses") + "&location_id=" + default_location;
		}

		@Override
		protected Void doInBackground(String... urls) {
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> courses = haveNet
					? parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog)) : null;
			// A task cancelled before this check writes nothing to the cache.
			if (courses != null && !isCancelled()) {
				mDatabaseHelper.createOrUpdate(courses, null, "app_courses", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_courses");
			}
			// Views may only be touched on the UI thread, so the outcome is posted there from the
			// background work.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A cancelled or superseded task leaves both the list and isDataLoading to the
					// task that replaced it.
					if (isCancelled() || coursesTask != LoadCoursesTask.this) {
						return;
					}
					if (courses != null) {
						onPrePostExecute(courses);
					} else {
						offlineListView();
					}
					// Cleared only by the current task, after either outcome, so a new load can
					// start.
					isDataLoading = false;
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> courses) {
			populateListView(courses);
			mPullRefreshListView.onRefreshComplete();
			hideProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending result from reaching views of a destroyed screen.
		if (coursesTask != null) {
			coursesTask.cancel(true);
		}
		if (coursesListActivity == this) {
			coursesListActivity = null;
		}
		super.onDestroy();
	}
}
