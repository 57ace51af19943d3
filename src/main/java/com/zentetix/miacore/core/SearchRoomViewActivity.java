package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Picks the city of a room search (SearchRoomActivity opens it for result, request 100): the user
 * types a city or taps one of the suggestions, the cities of the app's places that contain the
 * text typed. The choice goes back as the "title" extra with the result code SEARCH_RESULT (100),
 * the code the search screen reads.
 */
public class SearchRoomViewActivity extends ZenteTixActivity {

	public static final int SEARCH_RESULT = 100;

	private EditText searchField;
	private ArrayAdapter<String> suggestionsAdapter;
	private final ArrayList<String> cities = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.search_room_view_layout, R.id.container);
		hideProgressDialog();

		loadCities();

		searchField = (EditText) findViewById(R.id.search);
		ListView suggestions = (ListView) findViewById(R.id.suggestions);
		suggestionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		suggestions.setAdapter(suggestionsAdapter);
		suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnCity(suggestionsAdapter.getItem(position));
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					returnCity(searchField.getText().toString());
					return true;
				}
				return false;
			}
		});
		filter("");
	}

	/** The cities of the places stored by the app, each once, in alphabetical order. */
	private void loadCities() {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Cursor cursor = null;
		try {
			cursor = mDatabaseHelper.getLocations();
			int column = cursor.getColumnIndex("city");
			for (cursor.moveToFirst(); column >= 0 && !cursor.isAfterLast(); cursor.moveToNext()) {
				String city = cursor.getString(column);
				if (Utils.isNotEmpty(city)) {
					names.add(Utils.capitalizeFirstLetters(city.trim()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.manageCursor(cursor);
		}
		cities.clear();
		cities.addAll(names);
	}

	/** Shows the cities containing text, ignoring case (all of them for an empty text). */
	private void filter(String text) {
		String wanted = text.trim().toLowerCase(Locale.getDefault());
		suggestionsAdapter.clear();
		for (String city : cities) {
			if (city.toLowerCase(Locale.getDefault()).contains(wanted)) {
				suggestionsAdapter.add(city);
			}
		}
		suggestionsAdapter.notifyDataSetChanged();
	}

	private void returnCity(String city) {
		if (Utils.isEmpty(city) || city.trim().length() == 0) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("title", city.trim());
		setResult(SEARCH_RESULT, result);
		finish();
	}
}
