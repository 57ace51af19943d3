/*
 * Adds a lookup of per-cell options from the cell's data item to the base transformer.
 */
package com.zentetix.miacore.components.transformers;

import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONObject;

public abstract class BaseCellTransformer extends BaseTransformer {
  public JSONObject getCellOptions(MIADataProvider dataProvider, int cellIndex) {
    JSONObject datasourceItem = dataProvider.getDataByPosition(cellIndex);
    // Yields attributeset.options, or null when either key is absent; a non-object value under
    // either key makes the cast throw.
    if (datasourceItem.opt("attributeset") != null) {
      JSONObject attributeset = (JSONObject) datasourceItem.opt("attributeset");
      if (attributeset.opt("options") != null) {
        return (JSONObject) attributeset.opt("options");
      }
    }
    return null;
  }
}
