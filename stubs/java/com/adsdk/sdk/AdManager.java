// Stand-in for the AdSDK library (com.adsdk.sdk), which no registry here serves. Ads are an
// outside service, so this interstitial manager loads no ad: a request ends in noAdFound, told on
// the main thread to the Context it was made with when that Context is an AdListener (the
// screens that make one pass themselves and handle the answer), and isAdLoaded stays false.
// As the callers expect, a missing server URL or publisher id is refused with an
// IllegalArgumentException.
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public AdManager(Context context, String serverUrl, String publisherId, boolean includeLocation) {
		if (serverUrl == null || serverUrl.length() == 0) {
			throw new IllegalArgumentException("no ad server URL");
		}
		if (publisherId == null || publisherId.length() == 0) {
			throw new IllegalArgumentException("no publisher id");
		}
		if (context instanceof AdListener) {
			this.listener = (AdListener) context;
		}
	}

	public void requestAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.noAdFound();
				}
			}
		});
	}

	/** Requests an ad to show as soon as it loads, waiting at most timeout ms; none loads here. */
	public void requestAdAndShow(long timeout) {
		requestAd();
	}

	public boolean isAdLoaded() {
		return false;
	}

	/** Nothing is ever loaded, so there is nothing to show. */
	public void showAd() {
	}

	/** After release the manager tells its listener nothing more. */
	public void release() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
