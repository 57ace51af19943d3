/*
 * Makes each of a fixed set of labels invisible when it has no text, keeping its space in the
 * layout.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAInfoViewTmpl0 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    if (view == null) return;

    TextView label;
    // Each id is checked independently, so labels missing from a given layout are skipped.
    label = (TextView) view.findViewById(R.id.label0);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label1);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label2);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label3);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label4);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label5);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label6);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label7);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label_top_right);
    hideIfEmpty(label);
    label = (TextView) view.findViewById(R.id.label_bottom_right);
    hideIfEmpty(label);
  }

  /**
   * Uses INVISIBLE rather than GONE so neighbouring labels keep their positions; it never sets
   * VISIBLE, so a label once hidden stays hidden even if text arrives later.
   */
  private void hideIfEmpty(TextView v) {
    if (v == null) return;
    if (v.getText().toString().length() > 0) return;
    v.setVisibility(View.INVISIBLE);
  }
}
