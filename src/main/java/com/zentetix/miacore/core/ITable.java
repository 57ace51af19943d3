package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Row styles shared by the table adapters, read from the settings when a table first uses them.
 * Each array has one entry per row view type (even and odd rows). The ColorDrawables are shared,
 * so an alpha set on one shows on every row of that type.
 */
public interface ITable {

	int[] title_colors = Colors.of("app_std_title_table_color", Color.BLACK);
	int[] subtitle_colors = Colors.of("app_std_subtitle_table_color", Color.DKGRAY);
	int[] subtitle_extra_colors = Colors.of("app_std_subtitle_extra_table_color", Color.DKGRAY);
	int[] label_colors = Colors.of("app_std_label_table_color", Color.GRAY);
	/** Row backgrounds, drawn at alpha. */
	ColorDrawable[] colorDrawables = Colors.drawables("app_std_row_table_color", Color.WHITE);
	/** 0..255, from app_std_box_bg_alpha (0..1). */
	int alpha = Math.round(255 * Colors.fraction("app_std_box_bg_alpha"));

	int[] bookingRowColors = Colors.of("app_std_row_table_color", Color.WHITE);
	ColorDrawable[] bookingColorDrawables = Colors.drawables("app_std_row_table_color", Color.WHITE);
	/** 0..1, for View.setAlpha. */
	float bookingRowAlpha = Colors.fraction("app_std_box_bg_alpha");
	/** Text colours of the booking rows: title, subtitle and the area label. */
	int booking_title_color = Colors.of("app_std_booking_title_table_color", Color.BLACK)[0];
	int booking_subtitle_color = Colors.of("app_std_booking_subtitle_table_color", Color.DKGRAY)[0];
	int booking_label_color = Colors.of("app_booking_label_color", Color.GRAY)[0];

	final class Colors {

		private static final int VIEW_TYPES = 2;

		private Colors() {
		}

		/** The colour of the setting for each view type; "clear" is transparent, a missing value def. */
		static int[] of(String key, int def) {
			String value = IPConstants.getKeySafely(key);
			int color = "clear".equalsIgnoreCase(value) ? Color.TRANSPARENT : ColorParser.parseColor(value, def);
			int[] colors = new int[VIEW_TYPES];
			for (int i = 0; i < VIEW_TYPES; i++) {
				colors[i] = color;
			}
			return colors;
		}

		static ColorDrawable[] drawables(String key, int def) {
			int[] colors = of(key, def);
			ColorDrawable[] drawables = new ColorDrawable[colors.length];
			for (int i = 0; i < colors.length; i++) {
				drawables[i] = new ColorDrawable(colors[i]);
			}
			return drawables;
		}

		/** The setting as a fraction in 0..1; 1 when missing or not a number. */
		static float fraction(String key) {
			try {
				return Math.max(0f, Math.min(1f, Float.parseFloat(IPConstants.getKeySafely(key))));
			} catch (Exception e) {
				return 1f;
			}
		}
	}
}
