/*
 * Binds each room map of the data set to a row whose ViewHolder is created once in newView and
 * then reused through the view's tag. getView either reuses the recycled row or inflates a new
 * one, then goes through setCustomView, which ignores the view type, to bindView. bindView fills
 * the three texts and attaches a new click listener that captures the map of that row. The prices
 * are parsed again from their JSON text on every bind.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Rows of the free rooms of a hotel (RoomsListActivity): the room's name ("title"), its
 * description, its price for the stay ("prices", a JSON object of currency to amount) and a button
 * that hands the room to the OnReservationClickListener, which opens the reservation form.
 */
public class RoomsListArrayAdapter extends CustomArrayAdapter {

	/** Told which room the user wants to reserve. */
	public interface OnReservationClickListener {
		/**
		 * Receives the map that was bound to the row whose button was pressed.
		 */
		void onReservationClick(Map<String, String> room);
	}

	private final OnReservationClickListener listener;

	public RoomsListArrayAdapter(Context context, OnReservationClickListener listener, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS, boolean hasNet, GPSTracker gpsTracker) {
		super(context, rowLayout, dataSet, wantGPS, hasNet, gpsTracker, "");
		this.listener = listener;
	}

	private static class ViewHolder {
		TextView title;
		TextView description;
		TextView price;
		Button reserve;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries the ViewHolder that bindView casts its tag to.
		View view = convertView != null ? convertView : newView(parent);
		setCustomView(view, getItemViewType(position), mDataSet.get(position));
		return view;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.description = (TextView) view.findViewById(R.id.subtitle);
		holder.price = (TextView) view.findViewById(R.id.price);
		holder.reserve = (Button) view.findViewById(R.id.reserve_btn);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void setCustomView(View view, int type, Map<String, String> data) {
		bindView(view, data);
	}

	@Override
	protected void bindView(View view, final Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Missing keys give empty text, so a recycled row does not keep the previous room's
		// values.
		holder.title.setText(data.get("title") != null ? data.get("title") : "");
		holder.description.setText(data.get("description") != null ? data.get("description") : "");
		holder.price.setText(formatPrices(data.get("prices")));
		// The listener is replaced on every bind, so a recycled button reports the room now shown,
		// not the earlier one.
		holder.reserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onReservationClick(data);
				}
			}
		});
	}

	/** {"EUR":"180.00"} gives "180.00 EUR"; several currencies are joined with " / ". */
	private String formatPrices(String prices) {
		StringBuilder text = new StringBuilder();
		if (Utils.isNotEmpty(prices)) {
			try {
				JSONObject amounts = new JSONObject(prices);
				// Currencies appear in the order amounts.keys() yields them.
				Iterator<String> currencies = amounts.keys();
				while (currencies.hasNext()) {
					String currency = currencies.next();
					if (text.length() > 0) {
						text.append(" / ");
					}
					// For {"EUR":"180.00","USD":"195.00"} the first pass appends "180.00 EUR" and
					// the second appends " / 195.00 USD".
					text.append(amounts.optString(currency)).append(' ').append(currency);
				}
			} catch (Exception e) {
				// On JSON that cannot be parsed, the text built so far is kept, often the empty
				// string.
				e.printStackTrace();
			}
		}
		return text.toString();
	}

	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// The holder is returned as it is, because bindView reads its holder from the view's tag
		// instead.
		return holder;
	}
}
