/*
 * Gives the cell's image0 view equal padding on every side, taken from the default_margin
 * dimension.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.MIAImageView;

public class CellTmplHr9 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // Skipped when the layout has no image0; when present it is cast to MIAImageView, so another
    // view type under that id would throw.
    if (view.findViewById(R.id.image0) != null) {
      MIAImageView image0 = (MIAImageView) view.findViewById(R.id.image0);
      image0.setPadding(image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
          image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
          image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
          image0.getResources().getDimensionPixelOffset(R.dimen.default_margin));
    }
  }
}
