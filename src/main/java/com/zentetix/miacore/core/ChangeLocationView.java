package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location switch in the table header of multilocation lists (news, hotels, rooms). It shows the
 * current location's name; a tap lists the locations (the downloaded filter, else the stored
 * locations) and a pick stores "default_location_id", updates the name and tells the listener,
 * which reloads the list.
 */
public class ChangeLocationView extends LinearLayout {

	public interface OnChangeLocationListener {
		/**
		 * @param cursor the stored row of the picked location, positioned on it; it may be empty
		 * when the location is only known from the filter. It is closed after the call.
		 */
		void onLocationChanged(Cursor cursor);
	}

	private AppPreference mAppPreference;
	private SQLiteHelper mDatabaseHelper;
	private Activity parentActivity;
	private OnChangeLocationListener onChangeLocationListener;
	private LocationFilterItem filters;
	private ChangeLocationPopup popup;
	private final TextView label;

	public ChangeLocationView(Context context) {
		this(context, null);
	}

	public ChangeLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		label.setText(context.getString(R.string.choose_location_location_home));
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocations();
			}
		});
	}

	public void setmAppPreference(AppPreference appPreference) {
		this.mAppPreference = appPreference;
		post(new Runnable() {
			@Override
			public void run() {
				refreshLabel();
			}
		});
	}

	public void setmDatabaseHelper(SQLiteHelper databaseHelper) {
		this.mDatabaseHelper = databaseHelper;
	}

	public void setParentActivity(Activity activity) {
		this.parentActivity = activity;
	}

	public void setOnChangeLocationListener(OnChangeLocationListener listener) {
		this.onChangeLocationListener = listener;
	}

	/**
	 * The locations to offer. Callers set it from their download thread, so the label is
	 * refreshed on the UI thread.
	 */
	public void setFilters(LocationFilterItem filters) {
		this.filters = filters;
		post(new Runnable() {
			@Override
			public void run() {
				refreshLabel();
			}
		});
	}

	/**
	 * The locations offered: the filter's when it has any, else the stored ones.
	 */
	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getLocations() {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (filters != null && filters.getFilters().length > 0) {
			for (LocationFilterItem.Filter filter : filters.getFilters()) {
				if (Utils.isEmpty(filter.getUniqueid())) {
					continue;
				}
				ConcurrentHashMap<String, String> location = new ConcurrentHashMap<String, String>();
				location.put("uniqueid", filter.getUniqueid());
				location.put("name", filter.getName() != null ? filter.getName() : "");
				locations.add(location);
			}
		} else if (mDatabaseHelper != null) {
			Cursor cursor = mDatabaseHelper.getLocations();
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int idColumn = cursor.getColumnIndex("uniqueid");
					int nameColumn = cursor.getColumnIndex("name");
					do {
						String id = cursor.getString(idColumn);
						if (Utils.isEmpty(id)) {
							continue;
						}
						ConcurrentHashMap<String, String> location = new ConcurrentHashMap<String, String>();
						location.put("uniqueid", id);
						String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
						location.put("name", name != null ? name : "");
						locations.add(location);
					} while (cursor.moveToNext());
				}
			} finally {
				Utils.manageCursor(cursor);
			}
		}
		return locations;
	}

	private void showLocations() {
		if (parentActivity == null || popup != null) {
			return;
		}
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations = getLocations();
		if (locations.size() < 2) {
			return;
		}
		popup = new ChangeLocationPopup(parentActivity, locations);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				String picked = popup.getSelectedId();
				popup = null;
				if (picked != null) {
					onLocationPicked(picked);
				}
			}
		});
		popup.show();
	}

	/**
	 * Stores the pick, shows its name and hands the stored row to the listener.
	 */
	void onLocationPicked(String uniqueid) {
		if (mAppPreference != null) {
			mAppPreference.putString("default_location_id", uniqueid);
		}
		refreshLabel();
		if (onChangeLocationListener == null) {
			return;
		}
		Cursor cursor = null;
		if (mDatabaseHelper != null) {
			cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, uniqueid);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		}
		try {
			onChangeLocationListener.onLocationChanged(cursor);
		} finally {
			Utils.manageCursor(cursor);
		}
	}

	/**
	 * Shows the name of the stored default location, when it is one of the offered ones.
	 */
	private void refreshLabel() {
		if (mAppPreference == null) {
			return;
		}
		String current = mAppPreference.getString("default_location_id");
		if (Utils.isEmpty(current)) {
			return;
		}
		for (ConcurrentHashMap<String, String> location : getLocations()) {
			if (current.equalsIgnoreCase(location.get("uniqueid")) && Utils.isNotEmpty(location.get("name"))) {
				label.setText(location.get("name"));
				return;
			}
		}
	}
}
