/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 * Its ads come from the ad tag: AdsLoader reads the VAST document the tag answers.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {
    private static final ImaSdkFactory sInstance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() { return sInstance; }

    public static AudioAdDisplayContainer createAudioAdDisplayContainer(Context context, VideoAdPlayer player) {
        return new AudioAdDisplayContainer(player);
    }

    public ImaSdkSettings createImaSdkSettings() { return new ImaSdkSettings(); }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AudioAdDisplayContainer container) {
        return new AdsLoader(container.getPlayer());
    }

    public AdsRequest createAdsRequest() { return new AdsRequest(); }
}
