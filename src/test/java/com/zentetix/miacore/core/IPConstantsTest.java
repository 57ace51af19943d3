/*
 * Checks that getKeySafely gives empty text for any missing key, both while the static settings
 * map is null and after it is set, and that hasKeySafely is false for missing keys.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Callers compare getKeySafely's result without a null check, before and after the settings load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IPConstantsTest {

	@After
	public void clearSettings() {
		// The settings map is static, so it is reset to keep this test's values out of later
		// tests.
		IPConstants.app_settings = null;
	}

	@Test
	public void missingKeyGivesEmptyTextBeforeAndAfterLoading() {
		IPConstants.app_settings = null;
		// With no settings loaded, getKeySafely is expected to return "" rather than null or an
		// exception.
		assertEquals("", IPConstants.getKeySafely("app_std_require_login_at_startup"));
		assertFalse(IPConstants.hasKeySafely("app_std_require_login_at_startup"));

		HashMap<String, String> settings = new HashMap<>();
		settings.put("app_std_smart_clip_adv", "YES");
		settings.put("main_bg", "");
		IPConstants.app_settings = settings;
		assertEquals("", IPConstants.getKeySafely("app_std_require_login_at_startup"));
		// A null key also gives "".
		assertEquals("", IPConstants.getKeySafely(null));
		assertEquals("YES", IPConstants.getKeySafely("app_std_smart_clip_adv"));
		assertTrue(IPConstants.hasKeySafely("app_std_smart_clip_adv"));
		// A key whose value is empty counts as absent for hasKeySafely.
		assertFalse(IPConstants.hasKeySafely("main_bg"));
	}
}
