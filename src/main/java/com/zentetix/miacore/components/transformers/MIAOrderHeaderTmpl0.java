/*
 * Removes label0, label1 and label2 from the layout when they are empty, skipping any that are
 * absent.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAOrderHeaderTmpl0 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // A null view is ignored.
    if (view == null) return;

    TextView label0 = (TextView) view.findViewById(R.id.label0);
    if (label0 != null) {
      // Only hides: nothing here sets VISIBLE, so a label made GONE stays GONE on later calls with
      // the same view.
      if (label0.getText().toString().length() == 0) {
        label0.setVisibility(View.GONE);
      }
    }
    TextView label1 = (TextView) view.findViewById(R.id.label1);
    if (label1 != null) {
      if (label1.getText().toString().length() == 0) {
        label1.setVisibility(View.GONE);
      }
    }
    TextView label2 = (TextView) view.findViewById(R.id.label2);
    if (label2 != null) {
      if (label2.getText().toString().length() == 0) {
        label2.setVisibility(View.GONE);
      }
    }
  }
}
