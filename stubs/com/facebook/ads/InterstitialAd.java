/*
 * Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
 * app calls. No ad server is reached. A placement id in the service's form ("<app id>_<placement>",
 * digits) is filled with a plain placeholder ad; any other id is refused, as the service does.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.stub.FullPageAd;

public class InterstitialAd implements Ad {
    private final Context mContext;
    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    @Override
    public String getPlacementId() { return mPlacementId; }

    public InterstitialLoadConfigBuilder buildLoadAdConfig() { return new InterstitialLoadConfigBuilder(); }

    public void loadAd(InterstitialLoadAdConfig config) {
        mListener = ((InterstitialLoadConfigBuilder) config).mListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = AdView.isValidPlacementId(mPlacementId);
            if (mLoaded) mListener.onAdLoaded(this);
            else mListener.onError(this, new AdError("Invalid placement id"));
        });
    }

    /** A plain placeholder over the activity, the word "Ad" and a close control; closing it dismisses the ad. */
    public boolean show() {
        if (!mLoaded) return false;
        mLoaded = false;
        FullPageAd.show(mContext, () -> mListener.onInterstitialDismissed(this));
        mListener.onInterstitialDisplayed(this);
        mListener.onLoggingImpression(this);
        return true;
    }

    public interface InterstitialLoadAdConfig {
    }

    public static class InterstitialLoadConfigBuilder implements InterstitialLoadAdConfig {
        private InterstitialAdListener mListener;

        public InterstitialLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            mListener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() { return this; }
    }
}
