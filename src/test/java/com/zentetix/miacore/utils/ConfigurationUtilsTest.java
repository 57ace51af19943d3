/*
 * Checks how ConfigurationUtils reads a screen's setup: getConfiguration parses the
 * controller_args extra of an Intent, getInstanceId and getContext read the instance id and
 * components_context extras, parse accepts either a row holding controller_args or a configuration
 * itself, and getStartUpControllerInstanceId picks which controller opens at start. Missing or
 * unparsable input gives an empty object or null, as each assertion states.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** How a container screen finds its components: the controller_args of the row it was opened with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationUtilsTest {

	@Test
	public void screenConfigurationComesFromTheControllerRowExtras() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("instance_id", "news_1");
		// controller_args and components_context travel as JSON text in the extras, not as parsed
		// objects.
		intent.putExtra("controller_args", "{\"components\":[{\"name\":\"list_view\",\"uid\":\"l1\"}],\"push_type\":\"modal\"}");
		intent.putExtra("components_context", "{\"category\":\"7\"}");

		JSONObject configuration = ConfigurationUtils.getConfiguration(intent, RuntimeEnvironment.getApplication());
		assertEquals("l1", configuration.getJSONArray("components").getJSONObject(0).getString("uid"));
		assertEquals("news_1", ConfigurationUtils.getInstanceId(intent));
		assertEquals("7", ConfigurationUtils.getContext(intent).getString("category"));

		// no or broken arguments: an empty configuration, never null
		Intent broken = new Intent().putExtra("controller_args", "{components:");
		assertEquals(0, ConfigurationUtils.getConfiguration(broken, RuntimeEnvironment.getApplication()).length());
		assertEquals(0, ConfigurationUtils.getConfiguration(null, RuntimeEnvironment.getApplication()).length());
		assertNull(ConfigurationUtils.getInstanceId(new Intent()));
		assertNull(ConfigurationUtils.getContext(new Intent()));
	}

	@Test
	public void embeddedContainerIsARowOrTheConfigurationItself() throws Exception {
		JSONObject row = new JSONObject().put("controller_args", "{\"components\":[{\"uid\":\"a\"}]}");
		// The row's controller_args string is parsed into the configuration it holds.
		assertEquals("a", ConfigurationUtils.parse(row).getJSONArray("components").getJSONObject(0).getString("uid"));

		JSONObject configuration = new JSONObject("{\"components\":[{\"uid\":\"b\"}]}");
		// JSONObject does not override equals, so this compares identity: parse must return the
		// very object it was given when there is no controller_args.
		assertEquals(configuration, ConfigurationUtils.parse(configuration));
		assertEquals(0, ConfigurationUtils.parse(null).length());
	}

	@Test
	public void startupControllerIsTheFirstActiveOneAskingForIt() {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<>();
		// Row order matters: home lacks the flag, promo_off is inactive and broken cannot be
		// parsed, so promo, whose flag is the text yes, is the first qualifying row and wins over
		// later.
		controllers.add(row("home", "YES", "{\"components\":[]}"));
		controllers.add(row("promo_off", "NO", "{\"show_at_startup\":true}"));
		controllers.add(row("broken", "YES", "not json"));
		controllers.add(row("promo", "YES", "{\"show_at_startup\":\"yes\"}"));
		controllers.add(row("later", "YES", "{\"show_at_startup\":true}"));

		assertEquals("promo", ConfigurationUtils.getStartUpControllerInstanceId(RuntimeEnvironment.getApplication(), controllers));
		// Removing index 3 twice drops promo and then later, which slid into index 3, leaving no
		// qualifying row.
		controllers.remove(3);
		controllers.remove(3);
		assertNull(ConfigurationUtils.getStartUpControllerInstanceId(RuntimeEnvironment.getApplication(), controllers));
		assertNull(ConfigurationUtils.getStartUpControllerInstanceId(RuntimeEnvironment.getApplication(), new ArrayList<ConcurrentHashMap<String, String>>()));
	}

	/**
	 * Builds a controller row with the instance id, active flag and arguments the startup lookup
	 * reads.
	 */
	private static ConcurrentHashMap<String, String> row(String instanceId, String active, String args) {
		ConcurrentHashMap<String, String> row = new ConcurrentHashMap<>();
		row.put("instance_id", instanceId);
		row.put("active", active);
		row.put("controller_args", args);
		return row;
	}
}
