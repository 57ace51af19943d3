/*
 * Logs each run, assigns fonts to the remove and cancel labels, and shows or hides the property
 * and support labels by their text. The two property pairs follow an all-or-nothing rule: icon and
 * caption are visible together or gone together. Every view is looked up and null-checked, so
 * layouts lacking any of them still pass through.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIABasicTableViewCell extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    Logger.onChannel(Channel.DEBUG, "# MIABasicTableViewCell is transforming...");

    // set font icon remove_lbl
    TextView removeLbl = (TextView) view.findViewById(R.id.remove_lbl);
    if (removeLbl != null) {
      removeLbl.setTypeface(FontManager.getInstance(view.getContext()).getFont("webfont.ttf"));
    }

    // set font of cancel_lbl
    TextView cancelLbl = (TextView) view.findViewById(R.id.cancel_lbl);
    if (cancelLbl != null) {
      cancelLbl.setTypeface(FontManager.getInstance(view.getContext()).getFont("Roboto-Regular.ttf"));
    }

    TextView firstPropertyIconLabel = (TextView) view.findViewById(R.id.firstPropertyIconLabel);
    TextView firstPropertyCaptionLabel = (TextView) view.findViewById(R.id.firstPropertyCaptionLabel);
    // If either view of the pair is missing, the pair keeps whatever visibility it had.
    if (null != firstPropertyIconLabel && null != firstPropertyCaptionLabel) {
      // One empty text hides both: an icon with text but an empty caption, for example, ends up
      // GONE along with it.
      if (firstPropertyIconLabel.getText().toString().length() == 0
          ||
          firstPropertyCaptionLabel.getText().toString().length() == 0) {
        firstPropertyIconLabel.setVisibility(View.GONE);
        firstPropertyCaptionLabel.setVisibility(View.GONE);
      } else {
        firstPropertyIconLabel.setVisibility(View.VISIBLE);
        firstPropertyCaptionLabel.setVisibility(View.VISIBLE);
      }
    }

    TextView secondPropertyIconLabel = (TextView) view.findViewById(R.id.secondPropertyIconLabel);
    TextView secondPropertyCaptionLabel = (TextView) view.findViewById(R.id.secondPropertyCaptionLabel);
    // Same rule as the first pair, applied to the second icon and caption.
    if (null != secondPropertyIconLabel && null != secondPropertyCaptionLabel) {
      if (secondPropertyIconLabel.getText().toString().length() == 0
          ||
          secondPropertyCaptionLabel.getText().toString().length() == 0) {
        secondPropertyIconLabel.setVisibility(View.GONE);
        secondPropertyCaptionLabel.setVisibility(View.GONE);
      } else {
        secondPropertyIconLabel.setVisibility(View.VISIBLE);
        secondPropertyCaptionLabel.setVisibility(View.VISIBLE);
      }
    }

    TextView supportLabel = (TextView) view.findViewById(R.id.supportLabel);
    if (null != supportLabel) {
      // Empty text gives GONE, so the label takes no space; any text shows it again.
      if (supportLabel.getText().toString().length() == 0) {
        supportLabel.setVisibility(View.GONE);
      } else {
        supportLabel.setVisibility(View.VISIBLE);
      }
    }
  }
}
