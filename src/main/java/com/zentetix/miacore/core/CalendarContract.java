package com.zentetix.miacore.core;

import android.net.Uri;

/** The parts of the device calendar's provider contract that the framework uses. */
public final class CalendarContract {

	private CalendarContract() {
	}

	/** The calendar's event rows. */
	public static final class Events {

		/** Where event rows are queried and inserted. */
		public static final Uri CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;

		private Events() {
		}
	}
}
