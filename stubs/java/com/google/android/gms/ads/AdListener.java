// Stand-in for the Google Mobile Ads library (play-services-ads), which no registry here serves:
// told how an ad request ended. Ads are an outside service, so the stand-in views load no ad and
// every request ends in onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL). Callers override
// the steps they need and call super, so each step has a body that does nothing by itself.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
