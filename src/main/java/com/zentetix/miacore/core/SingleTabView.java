package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of a DynamicTabView: its label, its index as the tag (a String) and its id under the
 * tag R.id.id. A selected tab shows its label in the selected colour.
 */
public class SingleTabView extends TextView {

	private String tabName = "";
	private int textColor = Color.GRAY;
	private int selectedTextColor = Color.BLACK;

	public SingleTabView(Context context) {
		super(context);
		init();
	}

	public SingleTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setClickable(true);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		updateColor();
	}

	public void setTabName(String name) {
		tabName = name == null ? "" : name;
		setText(tabName);
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabColors(int normal, int selected) {
		textColor = normal;
		selectedTextColor = selected;
		updateColor();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		updateColor();
	}

	private void updateColor() {
		setTextColor(isSelected() ? selectedTextColor : textColor);
	}
}
