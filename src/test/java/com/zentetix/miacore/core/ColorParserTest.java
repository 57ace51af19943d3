/*
 * Checks ColorParser's parsing: hex forms with and without alpha, inputs that cannot be parsed,
 * the alpha-fraction form, and the pressed colour.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The colour strings the settings and styles carry, as screens parse them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorParserTest {

	@Test
	public void hexFormsOfSettings() {
		// Six hex digits, with or without "#", get full alpha 0xFF.
		assertEquals(0xFFBA0D20, ColorParser.parseColor("#ba0d20"));
		assertEquals(0xFF333333, ColorParser.parseColor("333333"));
		// Three digits expand by doubling each one: "f00" becomes ff0000.
		assertEquals(0xFFFF0000, ColorParser.parseColor("#f00"));
		// alpha first, as UserCommentsListAdapter builds it from "80" + "FF0000"
		assertEquals(0x80FF0000, ColorParser.parseColor("80FF0000"));
		// With eight digits the first two are the alpha: "66000000" is black at alpha 0x66.
		assertEquals(0x66000000, ColorParser.parseColor("66000000"));
	}

	@Test
	public void unparsableValuesThrowOrFallBack() {
		// In turn null, empty, a colour name, five digits and non-hex digits are each expected to
		// throw from the one-argument form.
		for (String bad : new String[] { null, "", "clear", "12345", "#zzzzzz" }) {
			try {
				ColorParser.parseColor(bad);
				fail("parsed " + bad);
			} catch (IllegalArgumentException expected) {
				// screens catch it or use a fallback
			}
			// The two-argument form returns the given fallback for the same inputs instead of
			// throwing.
			assertEquals(Color.BLACK, ColorParser.parseColor(bad, Color.BLACK));
		}
		// The alpha-fraction form gives transparent for an unparsable value.
		assertEquals(Color.TRANSPARENT, ColorParser.parseColor("nope", 0.5f));
	}

	@Test
	public void alphaFractionReplacesTheColoursAlpha() {
		// A fraction of 0.5 gives alpha 0x80 on the parsed colour.
		assertEquals(0x80FFFFFF, ColorParser.parseColor("ffffff", 0.5f));
		// The fraction replaces the colour's own alpha rather than multiplying it: 0x80 with 0
		// gives 0x00.
		assertEquals(0x00FFFFFF, ColorParser.parseColor("#80ffffff", 0f));
		// A fraction above 1 is capped at full alpha 0xFF.
		assertEquals(0xFF123456, ColorParser.parseColor("123456", 3f));
	}

	@Test
	public void pressedColourIsDarkerAndKeepsAlpha() {
		// Each channel is scaled to 0.8 (250 to 200, 125 to 100, 0 stays 0), and the alpha 0x80 is
		// kept.
		assertEquals(Color.argb(0x80, 200, 100, 0), ColorParser.getPressedColor(Color.argb(0x80, 250, 125, 0)));
	}
}
