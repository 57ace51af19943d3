/*
 * Checks JSONParser reading text into a JSONArray, both as real JSON and as a plain
 * comma-separated list.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Texts read back as JSON arrays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONParserTest {

	@Test
	public void jsonArrayKeepsItsValuesWhole() throws Exception {
		// The input mixes a word, a string holding a comma, escaped quotes, an object and a nested
		// array.
		JSONArray array = (JSONArray) JSONParser.getInstance().parse(
				"[\"Milano\",\"Via Roma 1, Torino\",\"il \\\"Grill\\\"\",{\"id\":7},[1,2]]", JSONArray.class);

		// Five elements: the comma inside "Via Roma 1, Torino" does not split it.
		assertEquals(5, array.length());
		assertEquals("Via Roma 1, Torino", array.getString(1));
		// The escaped quotes come back as plain quote characters.
		assertEquals("il \"Grill\"", array.getString(2));
		assertEquals(7, array.getJSONObject(3).getInt("id"));
		assertEquals(2, array.getJSONArray(4).length());
		// a plain comma-separated list is still read item by item
		assertEquals("[\"a\",\"b\"]", JSONParser.getInstance().parse("a,b", JSONArray.class).toString());
	}
}
