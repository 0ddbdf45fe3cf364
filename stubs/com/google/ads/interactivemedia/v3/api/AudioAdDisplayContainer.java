/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 * The display container of audio ads: the app's player that plays them.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AudioAdDisplayContainer {
    private final VideoAdPlayer mPlayer;

    AudioAdDisplayContainer(VideoAdPlayer player) { mPlayer = player; }

    public VideoAdPlayer getPlayer() { return mPlayer; }
}
