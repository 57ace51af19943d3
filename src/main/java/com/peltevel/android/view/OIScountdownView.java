// Stand-in: the OIS ad SDK's countdown bar (an ad service's), which the first commit does not
// hold. A bar of text over the ad; hidden until the player shows it.
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OIScountdownView extends RelativeLayout {

	private final TextView textView;

	public OIScountdownView(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0x99000000);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(textView, params);
		setVisibility(View.GONE);
	}

	public TextView getTextView() {
		return textView;
	}
}
