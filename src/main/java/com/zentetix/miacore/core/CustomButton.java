package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button coloured by its kind ("reserve", "enqueue", "login"...): the background comes from
 * the setting app_std_btn_color_&lt;kind&gt; and darkens while pressed.
 */
public class CustomButton extends Button {

	private static final float RADIUS_DP = 5;
	private static final float BORDER_DP = 1;

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param kind the button kind naming the colour setting
	 * @param rounded rounded corners
	 * @param bordered an outline in the pressed colour
	 */
	public void setBackgroundStateColors(String kind, boolean rounded, boolean bordered) {
		int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_color_" + kind), Color.LTGRAY);
		int pressed = ColorParser.getPressedColor(color);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, shape(pressed, pressed, rounded, bordered));
		states.addState(new int[] {}, shape(color, pressed, rounded, bordered));
		setBackgroundDrawable(states);
	}

	private GradientDrawable shape(int fill, int border, boolean rounded, boolean bordered) {
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		if (rounded) {
			drawable.setCornerRadius(RADIUS_DP * density);
		}
		if (bordered) {
			drawable.setStroke(Math.max(1, Math.round(BORDER_DP * density)), border);
		}
		return drawable;
	}
}
