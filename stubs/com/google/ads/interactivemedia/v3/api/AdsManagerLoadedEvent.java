/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager mAdsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) { mAdsManager = adsManager; }

    public AdsManager getAdsManager() { return mAdsManager; }
}
