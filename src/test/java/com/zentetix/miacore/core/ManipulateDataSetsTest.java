package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The orders grouped lists take their sections in. */
public class ManipulateDataSetsTest {

	/** CoursesGroupedListActivity: location ids ordered by location name, two ids sharing one name. */
	@Test
	public void sortByValueKeepsEveryKeyInValueOrder() {
		Map<String, String> locations = new HashMap<String, String>();
		locations.put("2", "Torino");
		locations.put("3", "Milano");
		locations.put("1", "Milano");

		assertEquals("{1=Milano, 3=Milano, 2=Torino}", ManipulateDataSets.sortMap(locations, "byValue").toString());
	}
}
