/*
 * Stretches image0 to fill its RelativeLayout parent with centre cropping, then shows label2Box
 * only when both the dd and mm labels have text.
 */
package com.zentetix.miacore.components.transformers;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV8 extends BaseTransformer {
  @Override
  public void transform(View view, MIADataProvider dataProvider, int cellIndex) {
    int screenWidth = view.getResources().getDisplayMetrics().widthPixels;

    if (view.findViewById(R.id.image0) != null) {
      AppCompatImageView image0 = (AppCompatImageView) view.findViewById(R.id.image0);
      image0.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // MATCH_PARENT on both axes with CENTER_CROP scales the image to cover the whole cell,
      // cutting off whatever overflows.
      RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      image0.setLayoutParams(imageViewParams);
    }

    TextView labelDD = (TextView) view.findViewById(R.id.dd_label);
    TextView labelMM = (TextView) view.findViewById(R.id.mm_label);
    View labels2box = view.findViewById(R.id.label2Box);

    // The image step runs before this early return, so it applies even when the labels are
    // missing.
    if (null == labelDD || null == labelMM) return;

    // hide the label box if either label is empty
    String lblDD = labelDD.getText().toString();
    String lblMM = labelMM.getText().toString();
    if (lblDD.length() == 0 || lblMM.length() == 0) {
      labels2box.setVisibility(View.GONE);
    } else {
      // Setting VISIBLE explicitly restores a box hidden by an earlier call on the same view.
      labels2box.setVisibility(View.VISIBLE);
    }

  }
}
