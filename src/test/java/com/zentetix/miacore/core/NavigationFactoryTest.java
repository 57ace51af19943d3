/*
 * Stores controller rows through SettingsManager, then checks that NavigationFactory turns a row's
 * instance id into an Intent. The Intent names the screen's class, carries the row's columns as
 * extras, and yields that screen's permissions.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** A stored controller row opens its screen, carrying the row's columns for the screen to read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationFactoryTest {

	/**
	 * Builds a full controller row: active and visible "YES", ordering equal to the id, no login,
	 * and the given screen class and arguments.
	 */
	private static HashMap<String, Object> row(String id, String instance, String controller, String args) {
		HashMap<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("instance_id", instance);
		row.put("android_controller", controller);
		row.put("active", "YES");
		row.put("visible", "YES");
		row.put("ordering", id);
		row.put("has_login", "NO");
		row.put("controller_args", args);
		return row;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void controllerRowBecomesTheIntentOfItsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// The singleton must be created with the application before getInstance is called. The
		// controllers are deleted first so only these two rows are stored.
		SettingsManager.createInstance(app);
		SettingsManager.getInstance().deleteControllers();
		SettingsManager.getInstance().saveControllers(new HashMap[] {
				row("1", "home", "ComponentContainer", "{\"components\":[]}"),
				row("2", "places", "LocationsListActivity", "{}") });

		Intent home = NavigationFactory.getInstance().getIntentByInstance(app, "home");
		// The controller name "ComponentContainer" resolves to the class of that name in this
		// package.
		assertEquals(ComponentContainer.class.getName(), home.getComponent().getClassName());
		assertEquals("home", home.getStringExtra("instance_id"));
		assertEquals("{\"components\":[]}", home.getStringExtra("controller_args"));
		// The permissions extra carries the whole row as JSON text, including its instance_id.
		assertTrue(home.getStringExtra(NavigationFactory.CONTROLLER_FOR_PERMISSIONS).contains("\"instance_id\":\"home\""));
		// A screen that needs no permissions gives an empty array, not null.
		assertArrayEquals(new String[0], NavigationFactory.getInstance().getPermissionsFromObject(home));

		Intent places = NavigationFactory.getInstance().getIntentByInstance(app, "places");
		// The locations list screen asks for the location permission group.
		assertArrayEquals(new String[] { Manifest.permission_group.LOCATION },
				NavigationFactory.getInstance().getPermissionsFromObject(places));

		// An instance id with no row gives null.
		assertNull(NavigationFactory.getInstance().getIntentByInstance(app, "no-such-instance"));
	}
}
