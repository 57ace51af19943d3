package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context; import android.util.AttributeSet; import android.widget.ListView;
public class PullToRefreshListView extends PullToRefreshBase<ListView> { public PullToRefreshListView(Context c){super(c);} public PullToRefreshListView(Context c, AttributeSet a){super(c,a);} }
