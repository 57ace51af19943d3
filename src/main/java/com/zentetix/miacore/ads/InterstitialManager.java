/*
 * Holds interstitial ads in arrival order and shows the oldest one on each pop.
 */
package com.zentetix.miacore.ads;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;

public class InterstitialManager {

    /**
     * Created on the first getInstance call; the public constructor also allows separate
     * instances, each with its own queue.
     */
    private static InterstitialManager instance;
    private ArrayList<PublisherInterstitialAd> publisherInterstitialAds;

    public static InterstitialManager getInstance(){
        if(instance == null){
            instance = new InterstitialManager();
        }
        return instance;
    }

    public InterstitialManager(){

        publisherInterstitialAds = new ArrayList<>();
    }

    public void enqueue(PublisherInterstitialAd p){

        publisherInterstitialAds.add(p);
    }

    public void pop(){

        // The head is removed even when it is null or not loaded yet, so such an ad is dropped,
        // not retried.
        if(publisherInterstitialAds.size() > 0){
            PublisherInterstitialAd i = publisherInterstitialAds.remove(0);
            if(i != null && i.isLoaded()) {
                i.show();
            }
        }
    }
}
