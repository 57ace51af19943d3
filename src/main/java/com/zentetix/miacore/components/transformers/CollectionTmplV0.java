/*
 * Hides empty points labels and turns the points background into a square set in from the top-left
 * corner by the default margin.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV0 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // instanceof is false for a missing view too, so an absent label is simply left alone.
    if (view.findViewById(R.id.points_value_lbl) instanceof TextView
        && ((TextView) view.findViewById(R.id.points_value_lbl)).getText().length() == 0) {
      view.findViewById(R.id.points_value_lbl).setVisibility(View.GONE);
    }
    if (view.findViewById(R.id.points_key_lbl) instanceof TextView
        && ((TextView) view.findViewById(R.id.points_key_lbl)).getText().length() == 0) {
      view.findViewById(R.id.points_key_lbl).setVisibility(View.GONE);
    }
    int bgViewWidth = view.findViewById(R.id.points_bg).getLayoutParams().width;
    int bgViewHeight = view.findViewById(R.id.points_bg).getLayoutParams().height;
    int margin = view.getResources().getDimensionPixelOffset(R.dimen.default_margin);
    // The square's side is the larger of the current width and height, e.g. 40 by 60 px becomes 60
    // by 60; a fresh params object carries no earlier layout rules.
    RelativeLayout.LayoutParams bgViewParams = new RelativeLayout.LayoutParams(Math.max(bgViewWidth, bgViewHeight), Math.max(bgViewWidth, bgViewHeight));
    bgViewParams.leftMargin = margin;
    bgViewParams.topMargin = margin;
    view.findViewById(R.id.points_bg).setLayoutParams(bgViewParams);
  }
}
