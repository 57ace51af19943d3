package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context; import android.util.AttributeSet; import android.widget.GridView;
public class PullToRefreshGridView extends PullToRefreshBase<GridView> { public PullToRefreshGridView(Context c){super(c);} public PullToRefreshGridView(Context c, AttributeSet a){super(c,a);} }
