package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context; import android.util.AttributeSet; import android.view.View; import android.widget.LinearLayout;
public abstract class PullToRefreshBase<T extends View> extends LinearLayout { public PullToRefreshBase(Context c){super(c);} public PullToRefreshBase(Context c, AttributeSet a){super(c,a);} 
public interface OnRefreshListener<V extends View> { void onRefresh(PullToRefreshBase<V> refreshView); } }
