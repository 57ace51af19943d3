/*
 * Shows or hides a rating cell's reply block, review label and location label depending on whether
 * the bound text is empty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIARatingViewCell extends BaseTransformer {

    @Override
    public void transform(View view, MIADataProvider dataProvider, int position) {
        if (view == null)
            return;

        // Each id must exist in the layout, since the findViewById results are cast and read
        // without a null check.
        boolean replayTitleVisible = ((TextView) view.findViewById(R.id.replyTitleLabel)).getText().length() != 0;
        boolean replayContentVisible = ((TextView) view.findViewById(R.id.replyContentLabel)).getText().length() != 0;
        // The reply block stays visible if either reply label has text.
        view.findViewById(R.id.replyContainer).setVisibility(replayTitleVisible || replayContentVisible ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.reviewLabel).setVisibility(((TextView) view.findViewById(R.id.reviewLabel)).getText().length() != 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.locationLabel).setVisibility(((TextView) view.findViewById(R.id.locationLabel)).getText().length() != 0 ? View.VISIBLE : View.GONE);
    }

}
