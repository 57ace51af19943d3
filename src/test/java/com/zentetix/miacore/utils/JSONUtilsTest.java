/*
 * Exercises JSONUtils conversions between org.json values, Java maps and lists and Gson's
 * LinkedTreeMap, plus array edits that return new arrays. Removal and insertion leave their input
 * untouched and handle out-of-range positions, copies reach nested objects, and nested maps and
 * lists become nested JSON.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** The conversions lists, detail screens and MIASquid rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONUtilsTest {

	@Test
	public void rowRemovalAndHeaderInsertionGiveNewArrays() throws Exception {
		JSONArray rows = new JSONArray("[{\"uniqueid\":\"1\"},{\"uniqueid\":\"2\"},{\"uniqueid\":\"3\"}]");

		// Index 1 removes the middle row; the source array keeps its three rows, and index 7, past
		// the end, gives back all three.
		JSONArray removed = JSONUtils.removeFromJSONArray(rows, 1);
		assertEquals("[{\"uniqueid\":\"1\"},{\"uniqueid\":\"3\"}]", removed.toString());
		assertEquals(3, rows.length());
		assertEquals(3, JSONUtils.removeFromJSONArray(rows, 7).length());

		JSONObject header = new JSONObject("{\"uniqueid\":\"456123\"}");
		// Inserting at 0 shifts every row by one, so the old last row lands at index 3; an index
		// past the end appends, and a null array gives a one-element result.
		JSONArray withHeader = JSONUtils.insertIntoJSONArrayAt(0, rows, header);
		assertEquals("456123", withHeader.getJSONObject(0).getString("uniqueid"));
		assertEquals("3", withHeader.getJSONObject(3).getString("uniqueid"));
		assertEquals("456123", JSONUtils.insertIntoJSONArrayAt(9, rows, header).getJSONObject(3).getString("uniqueid"));
		assertEquals(1, JSONUtils.insertIntoJSONArrayAt(0, null, header).length());

		JSONArray copy = JSONUtils.copyJSONArray(rows);
		// Changing an object inside the copy leaves the source's object as it was, so
		// copyJSONArray copies nested objects too.
		copy.getJSONObject(0).put("uniqueid", "changed");
		assertEquals("1", rows.getJSONObject(0).getString("uniqueid"));
	}

	/** Utils.copyBundleValues stores each value's text: nested rows must stay JSON text. */
	@Test
	public void rowExtrasKeepNestedJsonAsJsonText() throws Exception {
		JSONObject row = new JSONObject("{\"title\":\"Pizza\",\"price\":7.5,\"controller_args\":{\"components\":[]},\"gone\":null}");
		HashMap<String, Object> map = JSONUtils.JSONObjectToHashMap(row);

		// The nested object comes back as something whose text is its JSON, the number as text
		// 7.5, and a JSON null keeps its key with a null value.
		assertEquals("{\"components\":[]}", map.get("controller_args").toString());
		assertEquals("7.5", map.get("price").toString());
		assertTrue(map.containsKey("gone"));
		assertEquals(null, map.get("gone"));
	}

	@Test
	public void gsonAndJavaMapsBecomeNestedJson() throws Exception {
		LinkedTreeMap<String, Object> style = new LinkedTreeMap<>();
		LinkedTreeMap<String, Object> inner = new LinkedTreeMap<>();
		inner.put("color", "#ff0000");
		style.put("title", inner);
		ArrayList<Object> sizes = new ArrayList<>();
		sizes.add(12.0);
		style.put("sizes", sizes);

		JSONObject json = JSONUtils.LinkedTreeMapToJSONObject(style);
		assertEquals("#ff0000", json.getJSONObject("title").getString("color"));
		assertEquals(12.0, json.getJSONArray("sizes").getDouble(0), 0);

		HashMap<String, Object> context = new HashMap<>();
		context.put("user", HashMapUtils.linkedTreeMapToHashMap(style));
		// A null map value is left out of the JSONObject rather than kept as JSON null.
		context.put("missing", null);
		JSONObject fromMap = JSONUtils.HashMapToJSONObject(context);
		assertEquals("#ff0000", fromMap.getJSONObject("user").getJSONObject("title").getString("color"));
		assertTrue(!fromMap.has("missing"));

		ArrayList<HashMap<String, Object>> pins = new ArrayList<>();
		pins.add(JSONUtils.JSONObjectToHashMap(new JSONObject("{\"lat\":\"45.1\",\"lng\":\"9.2\"}")));
		JSONArray array = JSONUtils.ArrayListToJSONArray(pins);
		assertEquals("45.1", array.getJSONObject(0).getString("lat"));
		// String values survive the trip from map to array and back.
		assertEquals("9.2", ((HashMap<?, ?>) JSONUtils.JSONArrayToArrayList(array).get(0)).get("lng"));

		// Converting to HashMap and back yields a nested map equal to the original inner one.
		LinkedTreeMap<String, Object> back = HashMapUtils.hashMapToLinkedTreeMap(HashMapUtils.linkedTreeMapToHashMap(style));
		assertEquals(inner, back.get("title"));
	}
}
