// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// told how publishing a feed post ended (onComplete gets the id of the new post).
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener {

	public abstract void onComplete(String postId);

	public void onThinking() {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}
}
