/*
 * getView reuses a recycled row or inflates one in newView, which builds a ViewHolder kept as the
 * row's plain tag and sets the title font when the settings name one. setCustomView colours the
 * row by its item type and hands it to bindView, which fills the fields and sets the keyed tags.
 * isEditBtnClicked is read on each bind, so rows already on screen show or hide their cancel icon
 * only when they are bound again.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of "my bookings" (BookingHistoryListActivity): date, course, hours, room and the user's
 * status on it ("booked" or "enqueued"). Each row carries the tags the screen reads on a tap:
 * R.id.id the cancel icon, R.id.task_name the user status, R.id.uniqueid the booking's id (also on
 * the icon). In edit mode (setEditBtnClicked(true)) the cancel icon shows on the rows that can be
 * cancelled.
 */
public class BookingHistoryArrayAdapter extends CustomArrayAdapter {

	private boolean isEditBtnClicked;

	public BookingHistoryArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
	}

	public void setEditBtnClicked(boolean isEditBtnClicked) {
		this.isEditBtnClicked = isEditBtnClicked;
	}

	private static class ViewHolder {
		TextView dayOfMonth;
		TextView month;
		TextView title;
		TextView hours;
		TextView area;
		TextView status;
		ImageView cancelIcon;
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
		ViewHolder holder = new ViewHolder();
		holder.dayOfMonth = (TextView) view.findViewById(R.id.tvDayOfMonth);
		holder.month = (TextView) view.findViewById(R.id.tvMonth);
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.hours = (TextView) view.findViewById(R.id.subtitle);
		holder.area = (TextView) view.findViewById(R.id.area);
		holder.status = (TextView) view.findViewById(R.id.status);
		holder.cancelIcon = (ImageView) view.findViewById(R.id.cancel_icon);
		// The title font is applied only when the settings hold that key, once per inflated row.
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			holder.title.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android")));
		}
		// The plain tag holds the holder; the keyed tags set in bindView live apart from it and do
		// not replace it.
		view.setTag(holder);
		return view;
	}

	@Override
	protected void setCustomView(View view, int type, Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setTextColor(title_colors[type]);
		holder.hours.setTextColor(subtitle_colors[type]);
		holder.area.setTextColor(label_colors[type]);
		colorDrawables[type].setAlpha(alpha);
		view.setBackgroundDrawable(colorDrawables[type]);
		bindView(view, data);
	}

	@Override
	protected void bindView(View view, Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The id comes from "uniqid", else "uniqueid", and may be null when neither is present.
		String uniqueId = Utils.isNotEmpty(data.get("uniqid")) ? data.get("uniqid") : data.get("uniqueid");
		String userStatus = data.get("user_status") != null ? data.get("user_status") : "";

		setDate(holder, data.get("date"));
		holder.title.setText(data.get("name") != null ? data.get("name") : "");
		String hour = data.get("hour");
		String hourStop = data.get("hour_stop");
		// hour "09:00" with hour_stop "10:00" gives "09:00 - 10:00"; without hour_stop just
		// "09:00".
		holder.hours.setText(Utils.isNotEmpty(hourStop) ? hour + " - " + hourStop : (hour != null ? hour : ""));
		holder.area.setText(data.get("area") != null ? Utils.capitalizeFirstLetters(data.get("area")) : "");

		if (userStatus.equalsIgnoreCase("booked")) {
			holder.status.setText(mContext.getString(R.string.you_are_booked));
			// The colour comes from the settings, with gray (or yellow for the queue) passed as
			// the fallback to parseColor.
			holder.status.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_booked_item_color"), Color.GRAY));
		} else if (userStatus.equalsIgnoreCase("enqueued")) {
			holder.status.setText(mContext.getString(R.string.you_are_enqueued));
			holder.status.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_queue_item_color"), Color.YELLOW));
		} else {
			holder.status.setText("");
		}

		// Only booked or enqueued rows, matched ignoring case, can be cancelled, and the icon
		// shows only in edit mode.
		boolean cancellable = userStatus.equalsIgnoreCase("booked") || userStatus.equalsIgnoreCase("enqueued");
		holder.cancelIcon.setVisibility(isEditBtnClicked && cancellable ? View.VISIBLE : View.GONE);
		holder.cancelIcon.setTag(R.id.uniqueid, uniqueId);

		view.setTag(R.id.id, holder.cancelIcon);
		view.setTag(R.id.task_name, userStatus);
		view.setTag(R.id.uniqueid, uniqueId);
	}

	/** "yyyy-MM-dd": the day of the month and the short month name. */
	private void setDate(ViewHolder holder, String date) {
		// Cleared first, so a recycled row shows no old date when this one is missing or
		// malformed.
		holder.dayOfMonth.setText("");
		holder.month.setText("");
		if (Utils.isEmpty(date)) {
			return;
		}
		// Anything other than three dash-separated parts leaves the date blank.
		String[] parts = date.split("-");
		if (parts.length != 3) {
			return;
		}
		try {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			// Calendar months start at 0, so a month part "3" becomes index 2 and shows as the
			// short name of the third month in the default locale; a day "05" shows as "5".
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
			holder.dayOfMonth.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			holder.month.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both hooks are no-ops, since newView and bindView handle the holder themselves.
	 */
	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		return holder;
	}
}
