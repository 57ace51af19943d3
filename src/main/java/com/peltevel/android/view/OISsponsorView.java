// Stand-in: the OIS ad SDK's sponsor bar (an ad service's), which the first commit does not hold.
// A bar of text over the ad, placed at the top or bottom and aligned left, center or right;
// hidden until the player shows it.
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OISsponsorView extends RelativeLayout {

	private final TextView textView;

	public OISsponsorView(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0x99000000);
		addView(textView);
		placeTo("top", "left");
		setVisibility(View.GONE);
	}

	public TextView getTextView() {
		return textView;
	}

	/** position: "top" or "bottom"; align: "left", "center" or "right". */
	public void placeTo(String position, String align) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule("bottom".equals(position) ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
		if ("center".equals(align)) {
			params.addRule(CENTER_HORIZONTAL);
		} else if ("right".equals(align)) {
			params.addRule(ALIGN_PARENT_RIGHT);
		} else {
			params.addRule(ALIGN_PARENT_LEFT);
		}
		textView.setLayoutParams(params);
	}
}
