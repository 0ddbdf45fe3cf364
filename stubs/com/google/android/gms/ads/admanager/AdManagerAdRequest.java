/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    private String mPublisherProvidedId;

    public String getPublisherProvidedId() { return mPublisherProvidedId; }

    public static final class Builder {
        private final AdManagerAdRequest mRequest = new AdManagerAdRequest();

        public Builder setPublisherProvidedId(String id) {
            mRequest.mPublisherProvidedId = id;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            mRequest.mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public AdManagerAdRequest build() { return mRequest; }
    }
}
