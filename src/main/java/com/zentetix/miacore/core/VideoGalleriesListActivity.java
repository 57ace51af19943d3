package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * List of the app's video galleries (videogallerieslistactivity), from the getvideos feed (rows
 * with uniqueid, name, cover and videoscount), kept in app_video_galleries for offline use. A tap
 * opens the gallery's videos in the video detail screen.
 */
public final class VideoGalleriesListActivity extends ZenteTixListActivity {

	private VideoGalleriesArrayAdapter galleriesAdapter;
	private GalleriesTask galleriesTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			setTableHeaderTitle("videogallery");
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					load();
				}
			});
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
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
						String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueId)) {
							Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("VideoDetailViewController"));
							intent.putExtra("uniqueid", uniqueId);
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
		Cursor cursor = mDatabaseHelper.getVideoGalleries();
		try {
			if (cursor != null && cursor.getCount() > 0) {
				mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				mOfflineDataSet = converter(cursor);
				showRows(mOfflineDataSet);
				if (ptrTriggered) showOfflineToast();
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, haveNetConnection() ? "nodata" : "nonet");
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	private void showRows(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		galleriesAdapter = new VideoGalleriesArrayAdapter(getActivity(), row, rows);
		mListView.setAdapter(galleriesAdapter);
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
		galleriesAdapter = null;
		nextDataUrl = "";
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	protected void onDestroy() {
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
			return getBaseUrl("getvideos");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				mDatabaseHelper.createOrUpdate(rows, null, "app_video_galleries", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_video_galleries");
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
			if (rows != null && rows.size() > 0) {
				mOnlineDataSet = rows;
				showRows(mOnlineDataSet);
			} else {
				offlineListView();
			}
		}
	}
}
