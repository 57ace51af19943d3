package com.zentetix.miacore.components.recycler.queue;

import org.json.JSONObject;

/**
 * One step of a {@link Queue}: onWork prepares a data model off the main thread, onComplete
 * receives that model on the main thread.
 */
public interface DataOperation {

    JSONObject onWork();

    void onComplete(JSONObject result);
}
