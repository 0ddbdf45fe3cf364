/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (mAdListener != null) mAdListener.onAdOpened();
        });
    }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

    public String getAdUnitId() { return mAdUnitId; }

    public void setAdSize(AdSize adSize) { mAdSize = adSize; }

    public AdSize getAdSize() { return mAdSize; }

    public void setAdListener(AdListener listener) { mAdListener = listener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            if (AdRequest.isValidAdUnitId(mAdUnitId)) {
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setBackgroundColor(Color.LTGRAY);
                placeholder.setTextColor(Color.BLACK);
                removeAllViews();
                addView(placeholder);
                mAdListener.onAdLoaded();
            } else {
                mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID"));
            }
        });
    }
}
