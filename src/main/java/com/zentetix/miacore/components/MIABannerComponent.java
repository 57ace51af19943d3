/*
 * Shows an Ad Manager banner and queues an interstitial, each configured by a unit id read from
 * the component's args. onCreateView builds a centred RelativeLayout that holds the banner view
 * and hands the interstitial to InterstitialManager. Neither ad is requested until
 * onComponentsReady. Resume, pause and destroy are passed on to the banner view, and a failed
 * banner load hides the whole wrapper.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.zentetix.miacore.ads.InterstitialManager;
import com.zentetix.miacore.components.base.MIABaseComponent;

public class MIABannerComponent extends MIABaseComponent {

    RelativeLayout view;
    private PublisherAdView publisherAdView;
    private PublisherInterstitialAd publisherInterstitialAd;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String msg, String emitter, Object payload) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each id stays null when args is missing, because optJSONObject returns null and the
        // exception is caught. It becomes an empty string when only the key is missing.
        String bannerUnitId = null, interstitialUnitId = null;

        try {
            bannerUnitId = getComponent().optJSONObject("args").optString("banner_unit_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            interstitialUnitId = getComponent().optJSONObject("args").optString("interstitial_unit_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The wrapper is created and returned even when neither ad is configured, so the component
        // still takes part in layout and styling.
        this.view = new RelativeLayout(this.getContext());
        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.view.setGravity(Gravity.CENTER);

        // Cleared on each view creation, so an id that is missing this time leaves no ad from an
        // earlier view for the lifecycle methods to act on.
        this.publisherAdView = null;
        this.publisherInterstitialAd = null;

        // Ids of length 0 or 1 count as absent. The banner uses the fixed BANNER size and is
        // centred in the wrapper.
        if (bannerUnitId != null && bannerUnitId.length() > 1) {
            this.publisherAdView = new PublisherAdView(this.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.publisherAdView.setLayoutParams(params);
            this.publisherAdView.setAdSizes(AdSize.BANNER);
            this.publisherAdView.setAdUnitId(bannerUnitId);
            this.publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Hides the wrapper rather than only the ad view, so the failed banner takes
                    // no space in the layout.
                    MIABannerComponent.this.view.setVisibility(View.GONE);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
            this.view.addView(this.publisherAdView);
        }

        if (interstitialUnitId != null && interstitialUnitId.length() > 1) {
            this.publisherInterstitialAd = new PublisherInterstitialAd(this.getContext());
            this.publisherInterstitialAd.setAdUnitId(interstitialUnitId);
            this.publisherInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });

            // Queued before it has loaded; its load request is sent in onComponentsReady.
            InterstitialManager.getInstance().enqueue(this.publisherInterstitialAd);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        styleComponent(view);
        // Readiness is reported only after the view exists and has been styled.
        this.componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.publisherAdView != null) {
            // Resume, pause and destroy are passed only to the banner view; the interstitial gets
            // none of these calls.
            this.publisherAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.publisherAdView != null) {
            this.publisherAdView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.publisherAdView != null) {
            this.publisherAdView.destroy();
        }
    }

    @Override
    public void onComponentsReady() {
        // Each configured ad gets its own new request. An ad that was not configured stays null
        // and is skipped.
        if (this.publisherAdView != null) {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            this.publisherAdView.loadAd(adRequest);
        }

        if (this.publisherInterstitialAd != null) {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            this.publisherInterstitialAd.loadAd(adRequest);
        }
    }
}
