package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * Asks a list for its next page.
 */
public interface LoadMoreListener {
	View onLoadMoreTargetRequested();

	void onLoadMore();

	boolean hasReachedBottom();

	boolean needsLoadMore(JSONObject data);
}
