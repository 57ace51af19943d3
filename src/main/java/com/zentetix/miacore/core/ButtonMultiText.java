/*
 * A Button with a fixed selector background and black text that can show two lines of text in two
 * pixel sizes. Both setMultiText forms check their strings and hand them to getSpannable, which
 * joins them with a newline and puts one size span on each part.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.Button;

import com.zentetix.miacore.R;

public class ButtonMultiText extends Button {

	public ButtonMultiText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ButtonMultiText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ButtonMultiText(Context context) {
		super(context);
		init();
	}
	
	private void init () {
		setBackgroundResource(R.drawable.load_more_comments_selector);
		setTextColor(Color.BLACK);
	}

	/*
	 * Just like a normal Button, except there are two sizes of text!
	 * Text is given as String Resources 
	 */
	public void setMultiText (int textId1, int textSize1, int textId2, int textSize2) {
		// The strings are resolved through the application context; if either one is empty, the
		// current button text stays unchanged.
		String text1 = getContext().getApplicationContext().getResources().getString(textId1);
		String text2 = getContext().getApplicationContext().getResources().getString(textId2);
		
		if (text1 == null || text1.length() == 0) {
			return;
		}
		if (text2 == null || text2.length() == 0) {
			return;
		}
		
		Spannable spannable = getSpannable(text1, textSize1, text2, textSize2);
		setText(spannable);
	}  	
	
	/*
	 * Just like a normal Button, except there are two sizes of text!
	 * Text is given as String  
	 */
	public void setMultiText (String text1, int textSize1, String text2, int textSize2) {
		if (text1 == null || text1.length() == 0) {
			return;
		}
		if (text2 == null || text2.length() == 0) {
			return;
		}
		
		Spannable spannable = getSpannable(text1, textSize1, text2, textSize2);
		setText(spannable);
	}
	
	private Spannable getSpannable (String text1, int textSize1, String text2, int textSize2) {
		int t1Len = text1.length();
		int t2Len = text2.length();
		String fullText = text1 + "\n" + text2;
		Spannable spannable = new SpannableString(fullText);


        spannable.setSpan(new AbsoluteSizeSpan(textSize1), 0, t1Len,                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts at the newline, so the line break takes the second size. For Load
        // and more, the text is nine characters long, with spans 0 to 4 and 4 to 9.
        spannable.setSpan(new AbsoluteSizeSpan(textSize2), t1Len, t2Len + t1Len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
	}

}
