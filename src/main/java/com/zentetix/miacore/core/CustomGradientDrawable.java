package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.List;

/**
 * Builds the rounded, outlined backgrounds of boxes, rows and buttons. corners picks which
 * corners take the radius: "round_top", "round_bottom", "round_left", "round_right", or null
 * (any other value) for all four.
 */
public final class CustomGradientDrawable {

	public static final GradientDrawable.Orientation TOP_BOTTOM = GradientDrawable.Orientation.TOP_BOTTOM;

	private CustomGradientDrawable() {
	}

	/** A fill with an outline strokeWidth px wide. */
	public static GradientDrawable getShapedDrawable(float radius, int fillColor, int strokeColor, int strokeWidth, String corners) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor);
		setCorners(drawable, radius, corners);
		return drawable;
	}

	/** As above, with the fill and outline alphas (0..255) replacing the colours' own. */
	public static GradientDrawable getShapedDrawable(float radius, int fillColor, int strokeColor, int fillAlpha, int strokeAlpha,
			int strokeWidth, String corners) {
		return getShapedDrawable(radius, withAlpha(fillColor, fillAlpha), withAlpha(strokeColor, strokeAlpha), strokeWidth, corners);
	}

	/** A gradient from startColor to endColor along orientation (top to bottom when null). */
	public static GradientDrawable getShapedDrawable(GradientDrawable.Orientation orientation, float radius, int startColor, int endColor,
			int strokeColor, int strokeWidth, String corners) {
		GradientDrawable drawable = new GradientDrawable(orientation != null ? orientation : TOP_BOTTOM,
				new int[] { startColor, endColor });
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(strokeWidth, strokeColor);
		setCorners(drawable, radius, corners);
		return drawable;
	}

	/**
	 * From the values of a button style map: radius and stroke width as number strings, the fill
	 * as a list of colours (one colour is a plain fill, more a gradient), the stroke colour as a
	 * colour string. Missing values give no rounding, a transparent fill and no outline.
	 *
	 * @throws NumberFormatException for a radius or width that is not a number
	 */
	public static GradientDrawable getShapedDrawable(int shape, Object radius, List<String> colors,
			GradientDrawable.Orientation orientation, Object strokeColor, Object strokeWidth, String corners) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(shape);
		if (colors != null && colors.size() > 1) {
			int[] fill = new int[colors.size()];
			for (int i = 0; i < fill.length; i++) {
				fill[i] = ColorParser.parseColor(colors.get(i), Color.TRANSPARENT);
			}
			drawable.setOrientation(orientation != null ? orientation : TOP_BOTTOM);
			drawable.setColors(fill);
		} else {
			drawable.setColor(colors != null && colors.size() == 1 ? ColorParser.parseColor(colors.get(0), Color.TRANSPARENT) : Color.TRANSPARENT);
		}
		int width = strokeWidth == null || String.valueOf(strokeWidth).length() == 0 ? 0
				: Math.round(Float.parseFloat(String.valueOf(strokeWidth)));
		if (width > 0 && strokeColor != null) {
			drawable.setStroke(width, ColorParser.parseColor(String.valueOf(strokeColor), Color.TRANSPARENT));
		}
		float r = radius == null || String.valueOf(radius).length() == 0 ? 0f : Float.parseFloat(String.valueOf(radius));
		setCorners(drawable, r, corners);
		return drawable;
	}

	private static int withAlpha(int color, int alpha) {
		return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
	}

	private static void setCorners(GradientDrawable drawable, float r, String corners) {
		if ("round_top".equalsIgnoreCase(corners)) {
			drawable.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
		} else if ("round_bottom".equalsIgnoreCase(corners)) {
			drawable.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r });
		} else if ("round_left".equalsIgnoreCase(corners)) {
			drawable.setCornerRadii(new float[] { r, r, 0, 0, 0, 0, r, r });
		} else if ("round_right".equalsIgnoreCase(corners)) {
			drawable.setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
		} else {
			drawable.setCornerRadius(r);
		}
	}
}
