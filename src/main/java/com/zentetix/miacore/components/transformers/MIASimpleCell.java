/*
 * Reads the display width in pixels into a local and otherwise leaves the cell view unchanged.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;

public class MIASimpleCell extends BaseTransformer {

    @Override
    public void transform(View view, MIADataProvider dataProvider, int position) {
        int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
    }

}
