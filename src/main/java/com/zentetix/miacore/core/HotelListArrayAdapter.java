/*
 * newView inflates a row and stores a ViewHolder in its tag. getView reuses a recycled row when
 * one is given and binds the data of that position through bindView. Every field is reset on each
 * bind, because recycled rows keep the text and visibility from their last use.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the hotels that have rooms for the search (HotelListActivity): the hotel's picture, its
 * name ("title"), its address and city, and the lowest price of its free rooms ("min_price").
 */
public class HotelListArrayAdapter extends CustomArrayAdapter {

	public HotelListArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
	}

	private static class ViewHolder {
		ImageView picture;
		TextView title;
		TextView address;
		TextView price;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries the ViewHolder tag from newView; the view type is
		// passed on but not used by setCustomView.
		View view = convertView != null ? convertView : newView(parent);
		setCustomView(view, getItemViewType(position), mDataSet.get(position));
		return view;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.picture = (ImageView) view.findViewById(R.id.smallpic);
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.address = (TextView) view.findViewById(R.id.subtitle);
		holder.price = (TextView) view.findViewById(R.id.price);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void setCustomView(View view, int type, Map<String, String> data) {
		bindView(view, data);
	}

	@Override
	protected void bindView(View view, Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(data.get("title") != null ? data.get("title") : "");

		String address = data.get("address") != null ? data.get("address") : "";
		String city = data.get("city");
		if (Utils.isNotEmpty(city)) {
			// "Main St 1" and "Rome" give "Main St 1, Rome"; an empty address gives "Rome"; with
			// no city the address stays as it is.
			address = Utils.isNotEmpty(address) ? address + ", " + city : city;
		}
		holder.address.setText(address);

		String price = data.get("min_price");
		// "80" is shown as "80 €"; a missing or empty price clears the text.
		holder.price.setText(Utils.isNotEmpty(price) ? price + " \u20ac" : "");

		String image = data.get("image");
		// The picture is hidden when there is no image URL; otherwise Glide loads it into the
		// view.
		if (Utils.isNotEmpty(image)) {
			holder.picture.setVisibility(View.VISIBLE);
			Glide.with(mContext).load(image).into(holder.picture);
		} else {
			holder.picture.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to set up, since rows are built in newView.
	 */
	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		return holder;
	}
}
