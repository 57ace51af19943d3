package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Sends messages between the components of one container. Each call returns the reply of the
 * receivers (a list when several can answer), or null when nothing was delivered.
 */
public interface DispatcherListener {
	Object dispatchMessage(String receiverUid, Object data, String... options);

	Object dispatchMessageToAllTargeting(String targetUid, Object data, String... options);

	Object dispatchMessageToAllChilds(JSONObject source, Object data, String... options);
}
