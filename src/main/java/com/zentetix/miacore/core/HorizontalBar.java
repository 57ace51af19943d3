/*
 * Both constructors build the same separator, sized and coloured at construction.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A 1 dp separator line across its parent, in app_std_table_row_separator_color (light grey when unset). */
public class HorizontalBar extends View {

	public HorizontalBar(Context context) {
		super(context);
		init();
	}

	public HorizontalBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_table_row_separator_color"), Color.LTGRAY));
		// Height is the density rounded, but at least one pixel: 2.625 gives 3 px and 0.75 gives 1
		// px.
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, Math.round(getResources().getDisplayMetrics().density))));
	}
}
