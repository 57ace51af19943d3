/*
 * Logs each run and shows the icon label and its caption as a pair, only when both have text.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIAPoiTmplCell extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    Logger.onChannel(Channel.DEBUG, "# MIAPoiTmplCell is transforming...");

    TextView iconLabel = (TextView) view.findViewById(R.id.iconLabel);
    TextView iconCaption = (TextView) view.findViewById(R.id.iconCaption);

    // A layout lacking either view leaves both as they were.
    if (null != iconLabel && null != iconCaption) {
      // One empty text hides both, e.g. an icon with no caption is removed too, so neither appears
      // alone.
      if (iconLabel.getText().toString().length() == 0
          ||
          iconCaption.getText().toString().length() == 0) {
        iconLabel.setVisibility(View.GONE);
        iconCaption.setVisibility(View.GONE);
      } else {
        iconLabel.setVisibility(View.VISIBLE);
        iconCaption.setVisibility(View.VISIBLE);
      }
    }
  }
}
