package com.zentetix.miacore.core;

import java.util.Map;

/**
 * One row of a sectioned list: the row's data and the title of the section it is shown under.
 * SectionedListAdapter inserts a header wherever mSection changes between consecutive items.
 */
public class SectionListItem {

	public Map<String, String> map;
	public String mSection;

	public SectionListItem(Map<String, String> map, String section) {
		this.map = map;
		this.mSection = section;
	}
}
