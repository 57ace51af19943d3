/*
 * Shows label1 and label2 only when they hold text, leaving absent labels untouched.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV10 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // A null view is ignored.
    if (view == null) {
      return;
    }

    TextView label1 = ((TextView) view.findViewById(R.id.label1));
    TextView label2 = ((TextView) view.findViewById(R.id.label2));

    // Both branches set visibility, so a label hidden by an earlier call on the same view is shown
    // again once it has text.
    if (label1 != null && label1.getText().length() == 0) {
      label1.setVisibility(View.GONE);
    } else {
      if (label1 != null) {
        label1.setVisibility(View.VISIBLE);
      }
    }

    if (label2 != null && label2.getText().length() == 0) {
      label2.setVisibility(View.GONE);
    } else {
      if (label2 != null) {
        label2.setVisibility(View.VISIBLE);
      }
    }
  }
}
