/*
 * Checks how CustomButtonStyle merges styles: defaults are applied first, then the button's own
 * style overwrites only the keys it sets. Nested font values are merged field by field.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The side menu's login and logout buttons: the default style, overwritten by the button's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomButtonStyleTest {

	@Test
	public void buttonStyleOverwritesOnlyWhatItSets() {
		// as StyleJSONParser.getStyleMap gives the settings: nested values as JSON text
		HashMap<String, String> defaults = new HashMap<String, String>();
		// The defaults hold lists and objects as JSON text.
		defaults.put("bgcolor", "[\"#111111\",\"#222222\"]");
		defaults.put("selected_bgcolor", "[\"#333333\"]");
		defaults.put("font", "{\"family\":\"HelveticaNeue\",\"size\":\"14\",\"color\":\"#ffffff\"}");
		defaults.put("border", "{\"width\":\"2\",\"color\":\"#000000\",\"radius\":\"6\"}");
		// The button's own style mixes forms: JSON text for bgcolor and icon, and a real map for
		// font.
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("bgcolor", "[\"#00ff00\"]");
		HashMap<String, String> loginFont = new HashMap<String, String>();
		loginFont.put("color", "#ff0000");
		login.put("font", loginFont);
		login.put("icon", "{\"char\":\"\\uf007\",\"font\":{\"family\":\"FontAwesome\",\"size\":\"18\"}}");

		CustomButtonStyle style = new CustomButtonStyle();
		// applyValues must come before overwrite, or the defaults would replace the button's
		// values.
		style.applyValues(defaults);
		style.overwrite(login);

		// bgcolor is replaced as a whole list: the two default colours become the one the button
		// sets.
		assertArrayEquals(new String[] { "#00ff00" }, style.getBackgroundColor());
		// A key the button does not set keeps its default.
		assertArrayEquals(new String[] { "#333333" }, style.getSelectedBackgroundColor());
		// Font is merged per field: family and size come from the defaults, and colour from the
		// button's map.
		assertEquals("HelveticaNeue", style.getFontFamily());
		assertEquals("14", style.getFontSize());
		assertEquals("#ff0000", style.getFontColor());
		// The button sets no border, so both width and radius keep their default values.
		assertEquals("2", style.getBorderWidth());
		assertEquals("6", style.getBorderRadius());
		assertEquals("\uf007", style.getIconChar());
		assertEquals("FontAwesome", style.getIconFontFamily());
		assertEquals("18", style.getIconFontSize());

		// overwrite(null) changes nothing.
		style.overwrite(null);
		assertEquals("#ff0000", style.getFontColor());
		// applyValues(null) clears the values: font colour goes back to null.
		style.applyValues(null);
		assertEquals(null, style.getFontColor());
	}
}
