package com.zentetix.miacore.core;

import android.content.Context; import android.util.AttributeSet; import android.view.View;
public class CirclePageIndicator extends View { public CirclePageIndicator(Context c){super(c);} public CirclePageIndicator(Context c, AttributeSet a){super(c,a);} }
