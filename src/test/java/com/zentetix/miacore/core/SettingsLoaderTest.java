/*
 * Parses a settings payload into SettingsModel and saves its settings, timestamp and controller
 * rows through SettingsManager, then reads them back. The test checks which values are kept and
 * which controller rows each query returns.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings payload (SettingsModel's shape) goes where the app reads it: key/values and their
 * types through SettingsManager, controller rows into the SQLite database shipped in the assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsLoaderTest {

	/**
	 * Three settings, one with an empty value, then a timestamp and two controller rows. The
	 * second row is hidden ("visible": "NO") even though its ordering is lower.
	 */
	private static final String PAYLOAD = "{"
			+ "\"settings\":[{\"key\":\"userid\",\"value\":\"puntogrill\",\"type\":\"string\"},"
			+ "{\"key\":\"main_bg\",\"value\":\"bg.png\",\"type\":\"image\"},{\"key\":\"empty\",\"value\":\"\",\"type\":\"string\"}],"
			+ "\"dbtimestamp\":1700000000,"
			+ "\"controllers\":[{\"id\":\"1\",\"instance_id\":\"home\",\"android_controller\":\"componentcontainer\",\"active\":\"YES\","
			+ "\"visible\":\"YES\",\"ordering\":\"2\",\"title_key\":\"home_title\",\"controller_args\":\"{\\\"components\\\":[]}\"},"
			+ "{\"id\":\"2\",\"instance_id\":\"hidden\",\"android_controller\":\"moreviewcontroller\",\"active\":\"YES\","
			+ "\"visible\":\"NO\",\"ordering\":\"1\",\"title_key\":\"more_title\"}]}";

	@Test
	public void settingsAndControllersAreStoredAndReadBack() {
		Application app = RuntimeEnvironment.getApplication();
		// JSONParser maps the whole payload onto SettingsModel, whose getters the saves below use.
		SettingsModel model = (SettingsModel) JSONParser.getInstance().parse(PAYLOAD, SettingsModel.class);

		// createInstance must be called before getInstance.
		SettingsManager.createInstance(app);
		SettingsManager settings = SettingsManager.getInstance();
		// saveAllSettings is expected to report success with true.
		assertTrue(settings.saveAllSettings(model.getSettings()));
		settings.setLastUpdate(model.getTimestamp());
		// The controllers are deleted before saving, so getAllControllers below can return exactly
		// these two rows.
		settings.deleteControllers();
		settings.saveControllers(model.getControllers());

		HashMap<String, String> stored = settings.getAllSavedSettings();
		assertEquals("puntogrill", stored.get("userid"));
		assertEquals("image", settings.getSettingType("main_bg"));
		// A setting with an empty value is not stored, so containsKey is false for it.
		assertFalse("empty values are not stored", settings.containsKey("empty"));
		assertEquals(1700000000L, settings.getLastUpdate());

		ConcurrentHashMap<String, String> home = settings.getControllerByInstance("home");
		assertEquals("componentcontainer", home.get("android_controller"));
		// controller_args comes back as the JSON text with its escapes decoded.
		assertEquals("{\"components\":[]}", home.get("controller_args"));
		ArrayList<String> visible = new ArrayList<>();
		// getAllControllersFromDB returns only active, visible rows, in their ordering.
		for (ConcurrentHashMap<String, String> row : settings.getAllControllersFromDB()) {
			visible.add(row.get("instance_id"));
		}
		// The hidden row is left out, so only "home" remains.
		assertEquals("only visible, active rows, in their ordering", 1, visible.size());
		assertEquals("home", visible.get(0));
		// getAllControllers returns both rows, including the hidden one.
		assertEquals(2, settings.getAllControllers().size());
	}
}
