package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV2 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    TextView priceValueLabel = (TextView) view.findViewById(R.id.points_value_lbl);
    TextView priceDescLabel = (TextView) view.findViewById(R.id.points_desc);
    View priceBox = view.findViewById(R.id.priceBox);

    // Nothing changes when either label is missing. priceBox is then required to exist.
    if (null == priceValueLabel || null == priceDescLabel) return;

    String priceValue = priceValueLabel.getText().toString();
    String priceDesc = priceDescLabel.getText().toString();

    // Padding is applied only when both value and description have text, and the box is then
    // shown. Otherwise the box is hidden.
    if (!priceValue.equalsIgnoreCase("") && !priceDesc.equalsIgnoreCase("")) {
      // set padding of priceBox
      int padd = view.getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
      priceBox.setPadding(padd, padd, padd, padd);
      priceBox.setVisibility(View.VISIBLE);
    } else {
      priceBox.setVisibility(View.GONE);
    }
  }
}
