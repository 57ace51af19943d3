package com.zentetix.miacore.core.pulltorefresh;

public interface PullToRefreshListener { }
