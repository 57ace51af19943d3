package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * List of the app's photo galleries (photogallerieslistactivity), from the getgalleries feed (rows
 * with uniqueid, name, cover and photoscount), kept in app_galleries for offline use. A tap opens
 * the gallery's pictures as a grid.
 */
public final class PhotoGalleriesListActivity extends ZenteTixListActivity {

	private GalleriesAdapter galleriesAdapter;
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
			setTableHeaderTitle("photogallery");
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
							Intent intent = new Intent(getActivity(), PhotoGalleryGridActivity.class);
							intent.putExtra("gid", uniqueId);
							String name = getRowName(NumberUtils.safeLongToInt(id));
							if (StringUtils.isNotEmpty(name)) {
								intent.putExtra("title", name);
							}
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
		Cursor cursor = mDatabaseHelper.getImageGalleries();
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
		galleriesAdapter = new GalleriesAdapter(getActivity(), row, rows);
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
			return getBaseUrl("getgalleries");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				mDatabaseHelper.createOrUpdate(rows, null, "app_galleries", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_galleries");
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

	/**
	 * The name of the row at position, "" when there is none.
	 */
	private String getRowName(int position) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = mOnlineDataSet != null && mOnlineDataSet.size() > 0 ? mOnlineDataSet : mOfflineDataSet;
		if (rows == null || position < 0 || position >= rows.size()) {
			return "";
		}
		String name = rows.get(position).get("name");
		return name != null ? name : "";
	}

	/**
	 * A gallery row: its cover, its name and how many pictures it holds.
	 */
	private static class GalleriesAdapter extends CustomArrayAdapter {

		GalleriesAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			super(context, rowLayout, dataSet, "");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : newView(parent);
			setCustomView(view, getItemViewType(position), mDataSet.get(position));
			return view;
		}

		@Override
		protected View newView(ViewGroup parent) {
			View view = mInflater.inflate(mRowLayout, parent, false);
			view.findViewById(R.id.icon_1).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
			return view;
		}

		@Override
		protected void setCustomView(View view, int type, Map<String, String> data) {
			((TextView) view.findViewById(R.id.name)).setTextColor(title_colors[type]);
			((TextView) view.findViewById(R.id.count)).setTextColor(subtitle_colors[type]);
			if (rowBackgrounds.size() > type && rowBackgrounds.get(type) != null) {
				((ImageView) view.findViewById(R.id.row_bg)).setImageDrawable(rowBackgrounds.get(type));
			} else {
				colorDrawables[type].setAlpha(alpha);
				((FrameLayout) view.findViewById(R.id.row_layout)).setBackgroundDrawable(colorDrawables[type]);
			}
			if (disclosureIcons.size() > type) {
				((ImageView) view.findViewById(R.id.disclosure_icon)).setImageDrawable(disclosureIcons.get(type));
			}
			AwesomeTextView icon = (AwesomeTextView) view.findViewById(R.id.tvicon_1);
			icon.setIconByKey("icon_camera");
			icon.setIconColorByKey("list_label_color");
			bindView(view, data);
		}

		@Override
		protected void bindView(View view, Map<String, String> data) {
			String name = data.get("name");
			((TextView) view.findViewById(R.id.name)).setText(name != null ? name : "");
			String count = data.get("photoscount");
			((TextView) view.findViewById(R.id.count)).setText((Utils.isEmpty(count) ? "0" : count) + " " + mContext.getString(R.string.std_photos_label));
			ImageView cover = (ImageView) view.findViewById(R.id.smallpic);
			String picture = data.get("cover");
			String url = "";
			if (Utils.isNotEmpty(picture)) {
				int width = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity);
				int height = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity);
				url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + width + "x" + height + "c/" + picture;
			}
			cover.setBackgroundColor(Color.TRANSPARENT);
			Glide.with(mContext).load(url).placeholder(ImageUtils.getAppIcon(mContext)).into(cover);
		}

		@Override
		public void init() {
		}

		@Override
		public Object resolveLayoutItems(Object item, View view) {
			return null;
		}
	}
}
