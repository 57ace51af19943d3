package com.zentetix.miacore.core;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Category filter of the list screens. It lists the "all categories" label followed by each
 * distinct category of the cursor, opens over the screen as soon as it is built, and closes when a
 * row is picked or the user taps outside. After dismissal getCategory tells what was picked.
 * The cursor is read in the constructor, so the caller may close it right after.
 */
public class CategoryPopup extends PopupWindow {

	private final ArrayList<String> categories = new ArrayList<String>();
	private String category = null;

	public CategoryPopup(final Activity activity, Cursor cursor) {
		super(activity);
		categories.add(WordUtils.capitalize(activity.getString(R.string.all_categories)));
		readCategories(cursor);

		ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, categories));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				category = categories.get(position);
				dismiss();
			}
		});

		setContentView(list);
		int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		final View anchor = activity.getWindow().getDecorView();
		anchor.post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					try {
						showAtLocation(anchor, Gravity.CENTER, 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Takes the "category" column (else the first one) of every row, skipping empty and repeated
	 * names.
	 */
	private void readCategories(Cursor cursor) {
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		int column = cursor.getColumnIndex("category");
		if (column < 0) {
			column = 0;
		}
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(column);
				if (name != null && name.trim().length() > 0 && !categories.contains(name)) {
					categories.add(name);
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * The picked label: a category name, the "all categories" label, or null when the popup was
	 * closed without a pick.
	 */
	public String getCategory() {
		return category;
	}
}
