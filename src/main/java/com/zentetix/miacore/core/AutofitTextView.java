package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view that shrinks its text to fit its width (the photo gallery's caption and "n of count"
 * labels). The fitting comes from the autofittextview library.
 */
public class AutofitTextView extends me.grantland.widget.AutofitTextView {

	public AutofitTextView(Context context) {
		super(context);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
