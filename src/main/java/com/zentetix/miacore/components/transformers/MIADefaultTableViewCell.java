/*
 * Finds the headline and subhead labels by tag instead of id and shows each only while it holds
 * text.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADataProvider;

public class MIADefaultTableViewCell extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // hide tagged labels that have no text
    if (null != view && view.findViewWithTag("headlineLabel") != null) {
      if (((TextView) view.findViewWithTag("headlineLabel")).getText().length() == 0) {
        view.findViewWithTag("headlineLabel").setVisibility(View.GONE);
      }
      else {
        // VISIBLE is set back explicitly so a label hidden on an earlier call reappears.
        view.findViewWithTag("headlineLabel").setVisibility(View.VISIBLE);
      }
    }
    if (null != view && view.findViewWithTag("subheadLabel") != null) {
      if (((TextView) view.findViewWithTag("subheadLabel")).getText().length() == 0) {
        view.findViewWithTag("subheadLabel").setVisibility(View.GONE);
      }
      else {
        view.findViewWithTag("subheadLabel").setVisibility(View.VISIBLE);
      }
    }
  }
}
