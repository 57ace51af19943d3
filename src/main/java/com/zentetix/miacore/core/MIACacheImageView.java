package com.zentetix.miacore.core;

import android.content.Context; import android.util.AttributeSet; 
public class MIACacheImageView extends MemCacheableImageView { public MIACacheImageView(Context c, AttributeSet a){super(c,a);} }
