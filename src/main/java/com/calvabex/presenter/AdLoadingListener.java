package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

/** Told when a step of the banner waterfall has loaded its ad view. */
public interface AdLoadingListener {
    void onAdReady(View view, AdUtils.AdDataHolder adDataHolder);
}
