package com.zentetix.miacore.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * The app's local database.
 */
public interface IDataBase {

	SQLiteDatabase getDB();
}
