/*
 * Sets the product image height from the cell's image_height option and hides the title, subtitle
 * and price labels when they are blank.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAProductCollectionCartCellTmpl0 extends BaseCellTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    // With no options or no usable image_height the height stays 0, so the image gets zero height.
    double imageHeight = 0;
    JSONObject options = getCellOptions(dataProvider, cellIndex);
    if (options != null) {
      try {
        imageHeight = options.getDouble("image_height");
      } catch (JSONException e) {
        // no image_height param supplied
      }
    }
    // The option is in density-independent units: 120 at density 2.5 gives 300 px.
    int rawSizeHeight = (int) (imageHeight * view.getResources().getDisplayMetrics().density);
    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rawSizeHeight);
    // The view and the image id are used without null checks, so both must be present.
    view.findViewById(R.id.image).setLayoutParams(imageViewParams);

    // Counts as blank when the text is empty or exactly one space; two spaces or other whitespace
    // still show. Labels are only hidden here, never made visible again.
    if (view.findViewById(R.id.title) != null
        &&
        (((TextView) view.findViewById(R.id.title)).getText().length() < 1 || ((TextView) view.findViewById(R.id.title)).getText().toString().equalsIgnoreCase(" "))) {
      view.findViewById(R.id.title).setVisibility(View.GONE);
    }

    if (view.findViewById(R.id.subtitle) != null
        &&
        (((TextView) view.findViewById(R.id.subtitle)).getText().length() < 1 || ((TextView) view.findViewById(R.id.subtitle)).getText().toString().equalsIgnoreCase(" "))) {
      view.findViewById(R.id.subtitle).setVisibility(View.GONE);
    }

    if (view.findViewById(R.id.priceLabel) != null
        &&
        (((TextView) view.findViewById(R.id.priceLabel)).getText().length() < 1 || ((TextView) view.findViewById(R.id.priceLabel)).getText().toString().equalsIgnoreCase(" "))) {
      view.findViewById(R.id.priceLabel).setVisibility(View.GONE);
    }
  }
}
