/*
 * Logs each run and assigns FontManager fonts to the remove and cancel labels, skipping either
 * label when the layout lacks it.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIACompactNotification extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    Logger.onChannel(Channel.DEBUG, "# MIACompactNotification is transforming...");

    // set font icon remove_lbl
    TextView removeLbl = (TextView) view.findViewById(R.id.remove_lbl);
    if (removeLbl != null) {
      // The remove label gets webfont.ttf, the same font MIABasicTableViewCell gives its remove
      // label.
      removeLbl.setTypeface(FontManager.getInstance(view.getContext()).getFont("webfont.ttf"));
    }

    // set font of cancel_lbl
    TextView cancelLbl = (TextView) view.findViewById(R.id.cancel_lbl);
    // Lookup and font assignment are repeated per label, so each is independent of the other.
    if (cancelLbl != null) {
      cancelLbl.setTypeface(FontManager.getInstance(view.getContext()).getFont(""));
    }
  }
}
