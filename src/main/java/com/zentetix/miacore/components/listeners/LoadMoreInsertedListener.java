package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the row a list appends at its bottom while more pages can be loaded.
 */
public interface LoadMoreInsertedListener {
	JSONObject notifyBottomViewInserted();
}
