package com.zentetix.miacore.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The date rules the events' offline windows and the bookings' opening times rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeDateUtilsTest {

	/** Now shifted by hours, as getTimeRange formats it. */
	private static String inHours(int hours) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return new SimpleDateFormat("hh:mm").format(cal.getTime());
	}

	@Test
	public void hoursAreAddedForwardAndSubtractedBack() {
		String laterBefore = inHours(2);
		String later = TimeDateUtils.getTimeRange("2024-05-01", "2", TimeDateUtils.HOURS, TimeDateUtils.ADD);
		String earlierBefore = inHours(-2);
		String earlier = TimeDateUtils.getTimeRange("2024-05-01", "2", TimeDateUtils.HOURS, TimeDateUtils.SUBTRACT);

		// the clock may pass a minute between the expected value and the call
		assertTrue(later, later.equals(laterBefore) || later.equals(inHours(2)));
		assertTrue(earlier, earlier.equals(earlierBefore) || earlier.equals(inHours(-2)));
	}

	@Test
	public void dateTimeWithoutATimeOrWithABadDateGivesNull() {
		Application app = RuntimeEnvironment.getApplication();

		assertNull(TimeDateUtils.splitDateTime(app, "2024-05-01"));
		assertNull(TimeDateUtils.splitDateTime(app, "01/05/2024 10:00"));
	}
}
