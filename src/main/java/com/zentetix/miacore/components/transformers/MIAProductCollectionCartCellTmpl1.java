/*
 * Hides the title, subtitle and price label of a cart cell when their text is empty or exactly one
 * space, so a blank field takes no room in the layout.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAProductCollectionCartCellTmpl1 extends BaseTransformer {

    @Override
    public void transform(View view, MIADataProvider dataProvider, int position) {

        // A view is hidden only when its text is empty or equal to a single space; two spaces or a
        // tab stay visible, and a missing id is skipped by the null check.
        if (view.findViewById(R.id.title) != null
                && (((TextView) view.findViewById(R.id.title)).getText().length() < 1 || ((TextView) view.findViewById(R.id.title)).getText().toString().equalsIgnoreCase(" ")))
            view.findViewById(R.id.title).setVisibility(View.GONE);

        if (view.findViewById(R.id.subtitle) != null
                && (((TextView) view.findViewById(R.id.subtitle)).getText().length() < 1 || ((TextView) view.findViewById(R.id.subtitle)).getText().toString().equalsIgnoreCase(" ")))
            view.findViewById(R.id.subtitle).setVisibility(View.GONE);

        if (view.findViewById(R.id.priceLabel) != null
                && (((TextView) view.findViewById(R.id.priceLabel)).getText().length() < 1 || ((TextView) view.findViewById(R.id.priceLabel)).getText().toString().equalsIgnoreCase(" ")))
            view.findViewById(R.id.priceLabel).setVisibility(View.GONE);
    }

}
