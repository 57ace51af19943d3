/*
 * Transformer whose step reads the display width in pixels from the view's resources, making no
 * change to the view itself.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;

public class MIAConversationCell extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
  }
}
