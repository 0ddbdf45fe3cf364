/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError mError;

    AdErrorEvent(AdError error) { mError = error; }

    public AdError getError() { return mError; }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
