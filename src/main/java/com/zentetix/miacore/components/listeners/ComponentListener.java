package com.zentetix.miacore.components.listeners;

/**
 * What the dispatcher and the container ask of a component: its identity in the container
 * description and the messages sent to it.
 */
public interface ComponentListener {
	String onNameRequested();

	String onUidRequested();

	String onParentUidRequested();

	String onTargetUidRequested();

	void onFetchChildComponents();

	void onSetParentComponentUID(String parentUid);

	/**
	 * Receives a message dispatched to this component; the returned object is the reply.
	 */
	Object onMessageReceived(String receiverUid, String receiverName, Object data);
}
