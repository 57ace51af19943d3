/*
 * A plain JUnit test of the static FontManager.match over a fixed list of font file names.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Font names reach FontManager in several spellings; each finds the one shipped file. */
public class FontManagerTest {

	/**
	 * Several names share the "HelveticaNeue" start, so a loose match would pick the wrong file.
	 */
	private static final String[] FILES = { "FontAwesome.otf", "webFont.ttf", "HelveticaNeue.ttf", "HelveticaNeue-Bold.ttf",
			"HelveticaNeue-LightMedium.otf" };

	@Test
	public void namesMatchIgnoringCaseAndExtension() {
		// Case is ignored and the extension is optional: "fontawesome" finds "FontAwesome.otf".
		assertEquals("FontAwesome.otf", FontManager.match(FILES, "fontawesome"));
		assertEquals("webFont.ttf", FontManager.match(FILES, "webfont.ttf"));
		assertEquals("webFont.ttf", FontManager.match(FILES, "webFont"));
		assertEquals("HelveticaNeue.ttf", FontManager.match(FILES, "helveticaneue"));
		assertEquals("HelveticaNeue-Bold.ttf", FontManager.match(FILES, "HelveticaNeue-Bold"));
		assertEquals("HelveticaNeue-LightMedium.otf", FontManager.match(FILES, "HelveticaNeue-LightMedium.otf"));
		// Only whole names match: "Helvetica" finds none of the HelveticaNeue files and gives
		// null.
		assertNull(FontManager.match(FILES, "Helvetica"));
	}
}
