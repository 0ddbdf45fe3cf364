/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    protected final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return mNetworkExtras.get(adapterClass); }

    public static boolean isValidAdUnitId(String adUnitId) {
        return adUnitId != null && (adUnitId.matches("/\\d+/\\S+") || adUnitId.startsWith("ca-app-pub-"));
    }
}
