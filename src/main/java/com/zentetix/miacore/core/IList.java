package com.zentetix.miacore.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A screen built around a list of rows loaded from a feed or the db. */
public interface IList {

	int getRowLayout();

	void setVariablesForDataSets();

	void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);

	void offlineListView();

	void resetParams();

	/** Opens the detail a push notification pointed at. */
	@SuppressWarnings("rawtypes")
	void startActivityByPush(Class controller);

	void removePushExtras();

	/** The uniqueid of the row at position. */
	String getUniqueId(int position) throws ItemNotFoundException;

	/** The rows grouped under the values of key, one SectionListItem a row. */
	CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String key);
}
