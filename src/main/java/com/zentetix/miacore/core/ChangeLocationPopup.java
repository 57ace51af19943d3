package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets the user pick the location (club) the app works with in multilocation apps. Picking a row
 * stores its uniqueid as "default_location_id" and closes the popup; the caller's dismiss listener
 * then reads the preference again. The current location is shown checked.
 */
public class ChangeLocationPopup extends PopupWindow {

	private final Activity activity;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations;
	private String selectedId = null;

	public ChangeLocationPopup(Activity activity, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
		super(activity);
		this.activity = activity;
		this.locations = locations != null ? locations : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		ArrayList<String> names = new ArrayList<String>();
		for (ConcurrentHashMap<String, String> location : this.locations) {
			String name = location.get("name");
			names.add(name != null ? name : "");
		}
		final ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names));
		String current = AppPreference.getInstance(activity).getString("default_location_id");
		for (int i = 0; i < this.locations.size(); i++) {
			String id = this.locations.get(i).get("uniqueid");
			if (id != null && id.equalsIgnoreCase(current)) {
				list.setItemChecked(i, true);
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectLocation(position);
				dismiss();
			}
		});

		setContentView(list);
		setWidth(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * Stores the location at position as the default one.
	 */
	void selectLocation(int position) {
		if (position < 0 || position >= locations.size()) {
			return;
		}
		String id = locations.get(position).get("uniqueid");
		if (id != null && id.length() > 0) {
			selectedId = id;
			AppPreference.getInstance(activity).putString("default_location_id", id);
		}
	}

	/**
	 * The uniqueid picked in this popup, or null when it was closed without a pick.
	 */
	public String getSelectedId() {
		return selectedId;
	}

	/**
	 * Opens the popup in the middle of the screen.
	 */
	public void show() {
		if (activity.isFinishing()) {
			return;
		}
		showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
}
