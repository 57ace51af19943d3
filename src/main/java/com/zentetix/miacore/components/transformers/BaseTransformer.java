/*
 * Common type for cell transformers, each adjusting an already built view for one data position.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;

public abstract class BaseTransformer {
  public abstract void transform(View view, MIADataProvider dataProvider, int cellIndex);

}
