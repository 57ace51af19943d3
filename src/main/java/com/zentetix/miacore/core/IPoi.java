package com.zentetix.miacore.core;

import android.graphics.Bitmap;

/**
 * A screen that shows points of interest on a map. Its markers carry a text (the category icon
 * glyph) drawn onto the pin bitmap.
 */
public interface IPoi {

	Bitmap drawTextToBitmap(Bitmap bitmap, String text);
}
