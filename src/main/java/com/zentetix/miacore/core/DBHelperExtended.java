package com.zentetix.miacore.core;

import android.database.Cursor;

/**
 * Queries of the location list that go beyond the plain detail and list reads.
 */
public class DBHelperExtended {

	/**
	 * The distinct categories of the stored locations (column "category").
	 */
	public static Cursor getLocationsCategory(SQLiteHelper helper) {
		return helper.getLocationsCategory();
	}
}
