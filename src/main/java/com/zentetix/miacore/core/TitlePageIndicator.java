package com.zentetix.miacore.core;

import android.content.Context; import android.util.AttributeSet; import android.view.View;
public class TitlePageIndicator extends View { public TitlePageIndicator(Context c){super(c);} public TitlePageIndicator(Context c, AttributeSet a){super(c,a);} }
