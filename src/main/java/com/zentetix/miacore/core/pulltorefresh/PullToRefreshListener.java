package com.zentetix.miacore.core.pulltorefresh;

/** Told when a component's list is pulled to refresh. */
public interface PullToRefreshListener {

	void onRefresh();
}
