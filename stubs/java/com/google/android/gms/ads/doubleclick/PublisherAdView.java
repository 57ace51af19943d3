// Stand-in for the Google Mobile Ads library (play-services-ads), which no registry here serves.
// Ads are an outside service, so this banner view loads no ad: each loadAd tells the listener
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, and the view stays empty.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize[] adSizes;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest adRequest) {
		if (destroyed) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** No ad plays in this view, so there is nothing to pause or resume. */
	public void pause() {
	}

	public void resume() {
	}

	/** After destroy the view answers no request and tells the listener nothing more. */
	public void destroy() {
		destroyed = true;
		adListener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
