/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.stub.FullPageAd;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback mCallback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdRequest.isValidAdUnitId(adUnitId))
                callback.onAdLoaded(new InterstitialAd());
            else
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID"));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { mCallback = callback; }

    /** A plain placeholder over the activity, the word "Ad" and a close control; closing it dismisses the ad. */
    public void show(Activity activity) {
        FullPageAd.show(activity, () -> {
            if (mCallback != null) mCallback.onAdDismissedFullScreenContent();
        });
        if (mCallback != null) mCallback.onAdShowedFullScreenContent();
    }
}
