/*
 * Shows a plain list of options passed in the launching Intent: "name" names the receiver, and
 * "values" is JSON whose "items" array holds maps with an "option" label. Tapping a row sends the
 * whole selected map in a MessageModel of type "optionListSelected" through
 * MIAGlobalMessageDispatcher under that name, then closes the screen. The result goes out through
 * the dispatcher rather than as an activity result.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class MIAOptionTable extends Activity {

	/**
	 * Extra keys the caller must set; onCreate reads both.
	 */
	public static String NAME = "name";
	public static String PARAMS_VALUE = "values";

	private String name = "";
	private ArrayList<LinkedTreeMap> items = new ArrayList<LinkedTreeMap>();

	private OnListListener onListListener;

	private IntentSerializableData intent_data;

	// #####################################################//
	// # LIFECYCLE METHODS # //
	// #####################################################//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires extras to be present; getExtras() is null when the Intent carries none.
		name = getIntent().getExtras().getString(NAME);
		String params_value = getIntent().getExtras().getString(PARAMS_VALUE);

		// Gson parses nested JSON objects into LinkedTreeMap, which is why the items are typed
		// that way.
		HashMap values = (HashMap) JSONParser.getInstance().parse(params_value, HashMap.class);

		items = (ArrayList) values.get("items");

		init();
	}

	// #####################################################//
	// # APP LIFECYCLE TO P METHODS # //
	// #####################################################//

	// init
	private void init() {
		ListView list = new ListView(this);
		list.setBackgroundColor(getResources().getColor(android.R.color.white));
		list.setDivider(new ColorDrawable(Color.parseColor("#333333")));
		// A 1dp divider converted to pixels, e.g. 3px at density 3.0.
		int pxDividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		list.setDividerHeight(pxDividerHeight);
		setContentView(list);
		list.setAdapter(new ListAdapter(getLayoutInflater(), items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				LinkedTreeMap selectedItem = items.get(position);
				String option = (String)selectedItem.get("option");
				Object value = selectedItem.get("value");

				String valueStr = Utils.parseObjectToString(value);

				// The entire selected map goes into the message, so the receiver reads "option"
				// and "value" from it.
				MessageModel messageModel = new MessageModel(selectedItem, null, "optionListSelected");

				// Delivery is keyed by the name received in the extras.
				MIAGlobalMessageDispatcher.getInstance().dispatch(name, messageModel);

				finish();
			}
		});
	}

	// #####################################################//
	// # INNER CLASSES # //
	// #####################################################//

	// listener

	public interface OnListListener {

		public void onItemSelected(String value, String text);
	}

	// adapter

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<LinkedTreeMap> items = new ArrayList<>(0);

		public ListAdapter(LayoutInflater inflater, ArrayList<LinkedTreeMap> items) {
			this.inflater = inflater;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null items list shows as an empty list.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View reusableView, ViewGroup parent) {
			// Recycled rows are reused, and only the label text is set again.
			if (reusableView == null) {
				reusableView = inflater.inflate(R.layout.simple_list_row, parent, false);
			}

			LinkedTreeMap item = items.get(position);

			TextView label = (TextView) reusableView.findViewById(R.id.label);

			label.setText((String) item.get("option"));
			return reusableView;
		}
	}

}
