package com.zentetix.miacore.core;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picking dialog for the room search (SearchRoomActivity): show() opens it on the start
 * date, and the date the user sets goes to the OnSelectedDateListener as a Calendar (the start
 * date's time of day kept). One picker can serve several fields, each setting its listener and
 * start date before showing it.
 */
public class DatePicker {

	/** Told the date the user set. */
	public interface OnSelectedDateListener {
		void onSelectedDate(Calendar selectedDate);
	}

	private final Context mContext;
	private OnSelectedDateListener listener;
	private Calendar startDate;

	public DatePicker(Context context, OnSelectedDateListener listener) {
		this.mContext = context;
		this.listener = listener;
	}

	public void setOnSelectedDateListener(OnSelectedDateListener listener) {
		this.listener = listener;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public void show() {
		final Calendar start = startDate != null ? (Calendar) startDate.clone() : Calendar.getInstance(Locale.getDefault());
		DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
				Calendar selected = (Calendar) start.clone();
				selected.set(year, month, dayOfMonth);
				if (listener != null) {
					listener.onSelectedDate(selected);
				}
			}
		}, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
}
