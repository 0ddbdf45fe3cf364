/*
 * Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
 * app calls. No ad server is reached. A placement id in the service's form ("<app id>_<placement>",
 * digits) is filled with a plain placeholder ad; any other id is refused, as the service does.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final String mPlacementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        mPlacementId = placementId;
    }

    @Override
    public String getPlacementId() { return mPlacementId; }

    public AdViewLoadConfigBuilder buildLoadAdConfig() { return new AdViewLoadConfigBuilder(); }

    public void loadAd(AdViewLoadConfig config) {
        AdListener listener = ((LoadConfig) config).mListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isValidPlacementId(mPlacementId)) {
                listener.onError(this, new AdError("Invalid placement id"));
                return;
            }
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setTextColor(Color.BLACK);
            addView(placeholder);
            setOnClickListener(v -> listener.onAdClicked(this));
            listener.onAdLoaded(this);
            listener.onLoggingImpression(this);
        });
    }

    static boolean isValidPlacementId(String placementId) {
        return placementId != null && placementId.matches("\\d+_\\d+");
    }

    public interface AdViewLoadConfig {
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener mListener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            mListener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            LoadConfig config = new LoadConfig();
            config.mListener = mListener;
            return config;
        }
    }

    static class LoadConfig implements AdViewLoadConfig {
        AdListener mListener;
    }
}
