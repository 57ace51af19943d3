package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The days a timetable can be seen for, from today (BookingDaySelectionActivity's buttons,
 * BookingViewPagerActivity's pages).
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * A week from today: "today", "tomorrow", then the names of the five following week days as
	 * the default locale's DateFormatSymbols writes them (BookingViewPagerAdapter finds a page's
	 * week day by that name).
	 */
	public static ArrayList<String> getDayList(Context context) {
		ArrayList<String> days = new ArrayList<String>(7);
		days.add(context.getString(R.string.today));
		days.add(context.getString(R.string.tomorrow));
		String[] weekDays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		for (int i = 2; i < 7; i++) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			days.add(weekDays[calendar.get(Calendar.DAY_OF_WEEK)]);
		}
		return days;
	}
}
