// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// told how a profile request ended. Callers override the steps they need and call super, so each
// step has a body that does nothing by itself.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener {

	public void onThinking() {
	}

	public void onComplete(Profile response) {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}
}
