package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the row a list puts at its top.
 */
public interface RecyclerViewHeaderListener {
	JSONObject onRecyclerViewHeaderTargetRequested();
}
