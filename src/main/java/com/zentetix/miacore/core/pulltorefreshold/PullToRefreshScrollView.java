package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context; import android.util.AttributeSet; import android.widget.ScrollView;
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> { public PullToRefreshScrollView(Context c){super(c);} public PullToRefreshScrollView(Context c, AttributeSet a){super(c,a);} }
