// Stand-in for the AdSDK library (com.adsdk.sdk), which no registry here serves: told how an ad
// request ended. The stand-in serves no ad, so only noAdFound is ever called.
package com.adsdk.sdk;

public interface AdListener {
	void adClicked();
	void adClosed(Ad ad, boolean completed);
	void adLoadSucceeded(Ad ad);
	void adShown(Ad ad, boolean succeeded);
	void noAdFound();
}
