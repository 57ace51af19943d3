// Stand-in for the AdSDK library (com.adsdk.sdk), which no registry here serves. Ads are an
// outside service, so this banner loads no ad: once it is put on screen it tells its listener
// noAdFound (on the main thread) and stays empty. As the callers expect, a missing server URL or
// publisher id is refused with an IllegalArgumentException.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdListener;

public class AdView extends FrameLayout {

	private AdListener listener;
	private boolean released;

	public AdView(Context context, String serverUrl, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
		if (serverUrl == null || serverUrl.length() == 0) {
			throw new IllegalArgumentException("no ad server URL");
		}
		if (publisherId == null || publisherId.length() == 0) {
			throw new IllegalArgumentException("no publisher id");
		}
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (!released && listener != null) {
					listener.noAdFound();
				}
			}
		});
	}

	/** After release the banner tells its listener nothing more. */
	public void release() {
		released = true;
		listener = null;
	}
}
