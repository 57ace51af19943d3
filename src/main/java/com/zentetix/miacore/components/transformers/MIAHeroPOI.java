/*
 * Sizes the hero image height from the cell's image_height option and hides the promo label when
 * it is empty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAHeroPOI extends BaseCellTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    if (view == null) return;

    // Height stays 0 when the item has no options, giving the image no height; with options but no
    // usable image_height it falls back to 160.
    double imageHeight = 0;
    JSONObject options = getCellOptions(dataProvider, cellIndex);
    if (options != null) {
      imageHeight = 160;
      try {
        imageHeight = options.getDouble("image_height");
      } catch (JSONException e) {
        // no image_height param supplied
      }
    }

    // The option is in density-independent units: 160 at density 2.0 gives 320 px; the cast
    // truncates any fraction.
    int rawSizeHeight = (int) (imageHeight * view.getResources().getDisplayMetrics().density);
    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rawSizeHeight);
    view.findViewById(R.id.imageView).setLayoutParams(imageViewParams);
    view.findViewById(R.id.promoLabel).setVisibility(((TextView) view.findViewById(R.id.promoLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
  }
}
