package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activities to finish together: iPops holds the booking-system login screens, iActivities the
 * booking pagers. BaseAppActivity finishes both sets when the flow they belong to ends.
 */
public final class ActivitiesHolder {

	public static CopyOnWriteArrayList<Activity> iPops = new CopyOnWriteArrayList<Activity>();
	public static CopyOnWriteArrayList<Activity> iActivities = new CopyOnWriteArrayList<Activity>();

	private ActivitiesHolder() {
	}
}
