package com.zentetix.miacore.core;

import android.content.Context; import android.util.AttributeSet; import android.widget.ImageView;
public class MIAImageView extends ImageView { public MIAImageView(Context c){super(c);} public MIAImageView(Context c, AttributeSet a){super(c,a);} }
