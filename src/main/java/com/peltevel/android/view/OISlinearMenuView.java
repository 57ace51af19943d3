// Stand-in: the OIS ad SDK's icon menu over a linear ad (an ad service's), which the first commit
// does not hold. Nine cells (top, middle and bottom rows; left, center and right in each) that
// the menu controller fills with icons; an overlay menu also takes icons placed by offsets.
// placeTo lays it over the ad area between the top and bottom bars, reset empties it, and
// fireClickListener hands a click URL to the click listener. Hidden until the menu is shown.
package com.peltevel.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearMenuView extends RelativeLayout {

	public interface ClickListener {
		void onClick(String url);
	}

	public final LinearLayout topLeft, topCenter, topRight;
	public final LinearLayout middleLeft, middleCenter, middleRight;
	public final LinearLayout bottomLeft, bottomCenter, bottomRight;

	private final LinearLayout topRow, middleRow, bottomRow;
	private ClickListener clickListener;

	public OISlinearMenuView(Context context) {
		super(context);
		topRow = addRow(ALIGN_PARENT_TOP);
		middleRow = addRow(CENTER_VERTICAL);
		bottomRow = addRow(ALIGN_PARENT_BOTTOM);
		topLeft = addCell(topRow, Gravity.LEFT);
		topCenter = addCell(topRow, Gravity.CENTER_HORIZONTAL);
		topRight = addCell(topRow, Gravity.RIGHT);
		middleLeft = addCell(middleRow, Gravity.LEFT);
		middleCenter = addCell(middleRow, Gravity.CENTER_HORIZONTAL);
		middleRight = addCell(middleRow, Gravity.RIGHT);
		bottomLeft = addCell(bottomRow, Gravity.LEFT);
		bottomCenter = addCell(bottomRow, Gravity.CENTER_HORIZONTAL);
		bottomRight = addCell(bottomRow, Gravity.RIGHT);
		setVisibility(View.INVISIBLE);
	}

	private LinearLayout addRow(int rule) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(rule);
		addView(row, params);
		return row;
	}

	private LinearLayout addCell(LinearLayout row, int gravity) {
		LinearLayout cell = new LinearLayout(getContext());
		cell.setOrientation(LinearLayout.HORIZONTAL);
		cell.setGravity(gravity);
		row.addView(cell);
		return cell;
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void fireClickListener(String url) {
		if (clickListener != null) {
			clickListener.onClick(url);
		}
	}

	/** Lays the menu over a width x height ad area, below offsetTop and above offsetBottom px. */
	public void placeTo(int width, int height, int offsetTop, int offsetBottom) {
		LayoutParams params = new LayoutParams(width, Math.max(0, height - offsetTop - offsetBottom));
		params.topMargin = offsetTop;
		setLayoutParams(params);
		// The three cells of a row share its width: left, center and right thirds.
		for (LinearLayout row : new LinearLayout[] { topRow, middleRow, bottomRow }) {
			for (int i = 0; i < row.getChildCount(); i++) {
				row.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}
		}
	}

	/** Takes every icon away. */
	public void reset() {
		for (LinearLayout cell : new LinearLayout[] { topLeft, topCenter, topRight, middleLeft, middleCenter, middleRight, bottomLeft, bottomCenter, bottomRight }) {
			cell.removeAllViews();
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child != topRow && child != middleRow && child != bottomRow) {
				removeViewAt(i);
			}
		}
	}
}
