/*
 * Sets the cell's background through setBackgroundDrawable to a drawable from
 * Utils.getCustomDrawable built with fixed arguments.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.utils.Utils;

public class FormTmplSquareTextField extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    view.setBackgroundDrawable(Utils.getCustomDrawable(view.getContext(), -1, -1, -1, 0.0f, 2.0f, 0.0f));
  }
}
