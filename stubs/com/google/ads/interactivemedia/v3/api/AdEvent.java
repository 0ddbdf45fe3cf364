/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType mType;
    private final Ad mAd;

    AdEvent(AdEventType type, Ad ad) {
        mType = type;
        mAd = ad;
    }

    public AdEventType getType() { return mType; }

    public Ad getAd() { return mAd; }

    public enum AdEventType { LOADED, COMPLETED, ALL_ADS_COMPLETED }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
