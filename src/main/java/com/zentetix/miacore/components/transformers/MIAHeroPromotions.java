/*
 * Sets the hero image height from the image_height option or, when that is absent or not positive,
 * to half the screen width, then hides each text element that has no text. The badge is the
 * exception: badgeView's visibility follows the text of badgeLabel, so the whole badge container
 * goes away together.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAHeroPromotions extends BaseCellTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    if (view == null) return;

    float screenWidth = (float) view.getResources().getDisplayMetrics().widthPixels;
    // Starts at 0, which is what later selects the screen-width fallback when options or
    // image_height are missing.
    double imageHeight = 0;
    JSONObject options = getCellOptions(dataProvider, cellIndex);
    if (options != null) {
      try {
        imageHeight = options.getDouble("image_height");
      } catch (JSONException e) {
        // no image_height param supplied
      }
    }
    int rawSizeHeight = 0;
    // Example: image_height 200 at density 3.0 gives 600 px; with no option on a 1080 px wide
    // screen the height is 540 px.
    if (imageHeight > 0) rawSizeHeight = (int) (imageHeight * view.getResources().getDisplayMetrics().density);
    else rawSizeHeight = (int) (screenWidth * 0.5f);
    // Every id from here on is used without a null check, so the layout must contain all of them.
    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rawSizeHeight);
    view.findViewById(R.id.imageView).setLayoutParams(imageViewParams);
    view.findViewById(R.id.badgeView).setVisibility(((TextView) view.findViewById(R.id.badgeLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.headlineLabel).setVisibility(((TextView) view.findViewById(R.id.headlineLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.subheadLabel).setVisibility(((TextView) view.findViewById(R.id.subheadLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.bodyLabel).setVisibility(((TextView) view.findViewById(R.id.bodyLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.captionLabel).setVisibility(((TextView) view.findViewById(R.id.captionLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.originalPriceLabel).setVisibility(((TextView) view.findViewById(R.id.originalPriceLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.priceLabel).setVisibility(((TextView) view.findViewById(R.id.priceLabel)).getText().length() == 0 ? View.GONE : View.VISIBLE);
  }
}
