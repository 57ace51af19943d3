/*
 * Checks two things: that the static toGlyph turns the usual spellings of an icon code into one
 * icon-font character, and that a view takes its icon and colour from keys in the static
 * IPConstants.app_settings map. The map is shared by all tests, so it is cleared after each one.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Icon codes as the code and the settings write them become one glyph of the icon font. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AwesomeTextViewTest {

	@After
	public void clearSettings() {
		// app_settings is static, so clearing it keeps this test's map from reaching later tests.
		IPConstants.app_settings = null;
	}

	@Test
	public void codeFormsGiveTheGlyph() {
		for (String code : new String[] { "f036", "uf036", "\\uf036", "0xf036", "&#xf036;", " F036 " }) {
			assertEquals(code, "\uf036", AwesomeTextView.toGlyph(code));
		}
		// null gives empty text, and text that is not a code comes back unchanged.
		assertEquals("", AwesomeTextView.toGlyph(null));
		assertEquals("Map", AwesomeTextView.toGlyph("Map"));
	}

	@Test
	public void iconAndColourComeFromSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("icon_marker_location", "uf041");
		settings.put("app_navbar_icons_color", "#ff0000");
		IPConstants.app_settings = settings;

		AwesomeTextView view = new AwesomeTextView(RuntimeEnvironment.getApplication());
		view.setIconByKey("icon_marker_location");
		view.setIconColorByKey("app_navbar_icons_color", true);
		assertEquals("\uf041", view.getText().toString());
		// "#ff0000" is expected as opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000, view.getCurrentTextColor());

		// an unset colour key keeps the colour
		view.setIconColorByKey("app_missing_color");
		assertEquals(0xFFFF0000, view.getCurrentTextColor());
	}
}
