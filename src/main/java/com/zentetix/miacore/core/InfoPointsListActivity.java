package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Information points (infopointviewcontroller): rows of title, subtitle, icon, colour and value
 * given by the controller's arguments. controller_args.info_points maps a section id to its rows;
 * the first level shows the "main" section. A row with a "section" opens that section one level
 * down, titled with the row's title.
 */
public final class InfoPointsListActivity extends ZenteTixListActivity {

	static final String ROOT_SECTION = "main";

	private int level = 0;
	private String section = ROOT_SECTION;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			if (Utils.hasBundleValue(getIntent(), "section")) {
				section = String.valueOf(Utils.getBundleValue(getIntent(), "section"));
			}
			if (Utils.hasBundleValue(getIntent(), "local_level")) {
				level = Utils.parseValueToInt(Utils.getBundleValue(getIntent(), "local_level"));
			}
			if (level > 0 && Utils.hasBundleValue(getIntent(), "title")) {
				ableNavText(String.valueOf(Utils.getBundleValue(getIntent(), "title")),
						ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
			} else {
				setTableHeaderTitle("infopoints");
			}
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The rows come with the screen's arguments: a pull just ends.
					mPullRefreshListView.onRefreshComplete();
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object target = view.getTag(R.id.id);
					if (target != null && target.toString().length() > 0) {
						openSection(target.toString(), view.getTag(R.id.title));
					}
				}
			});
			populateListView(readSection(String.valueOf(Utils.getBundleValue(getIntent(), "controller_args")), section));
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		hideProgressDialog();
	}

	/**
	 * The rows of one section of the controller arguments, each value as text; none when the
	 * arguments or the section are missing.
	 */
	static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> readSection(String controllerArgs, String section) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject points = new JSONObject(controllerArgs).optJSONObject("info_points");
			JSONArray items = points != null ? points.optJSONArray(section) : null;
			if (items == null) {
				return rows;
			}
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				ConcurrentHashMap<String, String> rowMap = new ConcurrentHashMap<String, String>();
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!item.isNull(key)) {
						rowMap.put(key, item.optString(key));
					}
				}
				if (!rowMap.containsKey("title")) {
					rowMap.put("title", "");
				}
				rows.add(rowMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	private void openSection(String target, Object title) {
		Intent intent = new Intent(getActivity(), InfoPointsListActivity.class);
		Utils.copyBundleValue("controller_args", Utils.getBundleValue(getIntent(), "controller_args"), intent);
		intent.putExtra("section", target);
		intent.putExtra("local_level", level + 1);
		if (title != null) {
			intent.putExtra("title", title.toString());
		}
		intent.putExtra("isChild", true);
		startActivity(intent);
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		mOfflineDataSet = dataSet;
		try {
			mListView.removeFooterView(tableFooter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dataSet.isEmpty()) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			return;
		}
		mListView.setAdapter(new InfoPointsArrayAdapter(getActivity(), row, dataSet, level));
		offlineBody.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public int getRowLayout() {
		return R.layout.info_points_list_row;
	}

	@Override
	public void offlineListView() {
		// The rows come with the screen's arguments, so there is nothing else to show offline.
	}

	@Override
	public void resetParams() {
	}

	@Override
	public void setVariablesForDataSets() {
	}
}
