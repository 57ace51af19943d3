/*
 * Hides label1 and gives the cell a background drawable built by Utils.getCustomDrawable with
 * fixed arguments.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.utils.Utils;

public class FormTmplLeftTime extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    TextView label1 = (TextView) view.findViewById(R.id.label1);
    // label1 is used without a null check, so the layout must contain it.
    label1.setVisibility(View.GONE);
    view.setBackground(Utils.getCustomDrawable(view.getContext(), -1, -1, -1, 0.0f, 2.0f, 0.0f));
  }
}
