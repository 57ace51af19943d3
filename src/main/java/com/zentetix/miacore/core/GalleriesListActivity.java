/*
 * Wires the list's controls once in onCreateContentView and then calls load, which every later
 * retry or pull calls too. load asks any running fetch to cancel, then either starts a
 * GalleriesTask or falls straight back to offlineListView. The task parses the feed, writes its
 * rows into the table and drops the rows in mDeleteSet from it, then shows the parsed rows on the
 * UI thread. offlineListView is used whenever the fetch fails or returns no rows. mOnlineDataSet
 * and mOfflineDataSet hold whichever set is on screen, and ptrTriggered marks a load started by
 * pulling.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The common part of the photo and video gallery lists: the rows of a feed (one page, refreshed by
 * pulling), kept in a table of their own and shown from it when offline; a tap opens the row's
 * gallery. Subclasses name the header, the feed and the table, and give the stored rows, the row
 * adapter and the screen a row opens.
 */
abstract class GalleriesListActivity extends ZenteTixListActivity {

	/**
	 * Setting key given to setTableHeaderTitle for the header text.
	 */
	private final String headerKey;
	/**
	 * Feed name that getBaseUrl turns into the request URL.
	 */
	private final String feed;
	/**
	 * Table the fetched rows are written to and pruned from with mDeleteSet.
	 */
	private final String table;
	/**
	 * The latest fetch, kept so a new load or onDestroy can cancel it.
	 */
	private GalleriesTask galleriesTask;

	GalleriesListActivity(String headerKey, String feed, String table) {
		this.headerKey = headerKey;
		this.feed = feed;
		this.table = table;
	}

	/** The galleries kept in the table. */
	abstract Cursor storedGalleries();

	/**
	 * Builds the adapter for a row set; showRows uses it for both fetched and stored rows.
	 */
	abstract ListAdapter adapter(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows);

	/** The screen that shows the gallery of that row. */
	abstract Intent galleryIntent(String uniqueId, int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		// Any failure while wiring the listeners or starting the first load shows the "nodata"
		// state instead of the list.
		try {
			row = getRowLayout();
			setTableHeaderTitle(headerKey);
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					load();
				}
			});
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Stamps the current date and time as the last-updated label, and sets
					// ptrTriggered so that an offline fallback shows a toast.
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					ptrTriggered = true;
					load();
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row id serves both to look up the uniqueId and as the position
						// handed to galleryIntent; a row without a uniqueId opens nothing.
						String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
						if (Utils.isNotEmpty(uniqueId)) {
							Intent intent = galleryIntent(uniqueId, NumberUtils.safeLongToInt(id));
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			load();
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Loads the galleries from the feed when online, else from the stored ones.
	 */
	private void load() {
		if (galleriesTask != null) {
			galleriesTask.cancel(true);
		}
		if (haveNetConnection()) {
			haveNet = true;
			offlineBody.setVisibility(View.GONE);
			galleriesTask = new GalleriesTask();
			galleriesTask.run(galleriesTask.setupRequest());
		} else {
			offlineListView();
		}
	}

	@Override
	public int getRowLayout() {
		return R.layout.galleries_list_row;
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		Cursor cursor = storedGalleries();
		try {
			if (cursor != null && cursor.getCount() > 0) {
				// The fetched set is emptied so only the stored rows are held.
				mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				mOfflineDataSet = converter(cursor);
				showRows(mOfflineDataSet);
				if (ptrTriggered) showOfflineToast();
			} else {
				// Reached also when a fetch failed or came back empty: "nodata" when a connection
				// exists now, else "nonet".
				handleExceptions(mListView, offlineBody, loadingDialog, haveNetConnection() ? "nodata" : "nonet");
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		// On every path the cursor is released and the progress dialog and refresh indicator end.
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	private void showRows(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		mListView.setAdapter(adapter(rows));
		try {
			mListView.removeFooterView(tableFooter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		offlineBody.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void resetParams() {
		// No next page is kept, so only one page is loaded.
		nextDataUrl = "";
	}

	/**
	 * Empty, as the rows are shown through showRows instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	protected void onDestroy() {
		// Cancels the running fetch before the activity is torn down.
		if (galleriesTask != null) {
			galleriesTask.cancel(true);
		}
		super.onDestroy();
	}

	private class GalleriesTask extends AsyncTask {

		GalleriesTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl(feed);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Fetches and parses the feed, then stores the rows before they are shown, so the
				// offline view sees them on a later load.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				mDatabaseHelper.createOrUpdate(rows, null, table, "NO");
				mDatabaseHelper.deleteData(mDeleteSet, table);
				// List changes are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPrePostExecute(rows);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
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
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
			hideProgressDialog();
			mPullRefreshListView.onRefreshComplete();
			// A null or empty parse also falls back to the stored rows.
			if (rows != null && rows.size() > 0) {
				mOnlineDataSet = rows;
				showRows(mOnlineDataSet);
			} else {
				offlineListView();
			}
		}
	}
}
