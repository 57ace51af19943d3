/*
 * Writes values with one ObjectStore and reads them back with a fresh instance over the same
 * Context, so values must persist beyond the object that wrote them. get takes the expected class
 * and yields null when the key is absent or, as the last check shows, when the stored value does
 * not fit that class.
 */
package com.zentetix.miacore.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Values stored by one screen are read back by another store of the app, with their types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectStoreTest {

	@Test
	public void valuesRoundTripThroughANewInstance() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ObjectStore writer = new ObjectStore(context);
		HashMap<String, Object> row = new HashMap<>();
		row.put("name", "Grill");
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		rows.add(row);
		HashMap<String, Object> styles = new HashMap<>();
		styles.put("color", "#ff0000");
		// A string, an Integer, a list of maps, a map stored through storeMap and a JSONObject
		// cover the value shapes the store is asked to keep.
		writer.store("cart_session_id", "abc");
		writer.store("tab_index", 3);
		writer.store("ds_data", rows);
		writer.storeMap("rating_widget_styles", styles);
		// The JSONObject is read back as its text, which the reader parses again with new
		// JSONObject.
		writer.store("loyalty.card", new JSONObject().put("points", 12));

		ObjectStore reader = new ObjectStore(context);
		assertEquals("abc", reader.get("cart_session_id", String.class));
		assertEquals(Integer.valueOf(3), reader.get("tab_index", Integer.class));
		// List items come back as maps and are read only through the Map interface.
		assertEquals("Grill", ((Map<?, ?>) reader.get("ds_data", ArrayList.class).get(0)).get("name"));
		assertEquals("#ff0000", reader.getMap("rating_widget_styles", String.class, Object.class).get("color"));
		assertEquals(12, new JSONObject(reader.get("loyalty.card", String.class)).getInt("points"));
	}

	@Test
	public void removedOrMissingKeysReadAsAbsent() {
		Context context = RuntimeEnvironment.getApplication();
		// Store and remove go through separate instances, so the removal has to reach the shared
		// storage as well.
		new ObjectStore(context).store("dismissSegueData", "{}");
		new ObjectStore(context).remove("dismissSegueData");
		ObjectStore store = new ObjectStore(context);
		assertFalse(store.contains("dismissSegueData"));
		assertNull(store.get("dismissSegueData", String.class));
		store.store("FacebookRegistrationActivityResultCode", -1);
		assertTrue(store.contains("FacebookRegistrationActivityResultCode"));
		// An Integer asked for as ArrayList gives null rather than a cast failure, even though
		// contains reports the key as present.
		assertNull(store.get("FacebookRegistrationActivityResultCode", ArrayList.class));
	}
}
