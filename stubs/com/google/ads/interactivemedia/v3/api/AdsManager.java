/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 * One ad of the tag: init() reports LOADED, start() has the app's player load and play it; the
 * player's end reports COMPLETED then ALL_ADS_COMPLETED, its error an ad error.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final VideoAdPlayer mPlayer;
    private final AdMediaInfo mMediaInfo;
    private final Ad mAd;
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private boolean mDone;

    AdsManager(VideoAdPlayer player, AdMediaInfo mediaInfo, Ad ad) {
        mPlayer = player;
        mMediaInfo = mediaInfo;
        mAd = ad;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) { mEventListeners.add(listener); }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { mErrorListeners.add(listener); }

    public void init() {
        mPlayer.addCallback(this);
        report(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        mPlayer.loadAd(mMediaInfo, new AdPodInfo());
        mPlayer.playAd(mMediaInfo);
    }

    public void destroy() {
        mDone = true;
        mMain.post(() -> mPlayer.removeCallback(this));
    }

    /** Events come later on the main thread, as the SDK sends them, not inside the player's call. */
    private void report(AdEvent.AdEventType type) {
        mMain.post(() -> {
            for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) listener.onAdEvent(new AdEvent(type, mAd));
        });
    }

    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        if (!mDone && adMediaInfo == mMediaInfo) {
            mDone = true;
            report(AdEvent.AdEventType.COMPLETED);
            report(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    @Override
    public void onError(AdMediaInfo adMediaInfo) {
        if (!mDone && adMediaInfo == mMediaInfo) {
            mDone = true;
            AdErrorEvent error = new AdErrorEvent(new AdError("Ad playback failed: " + mMediaInfo.getUrl()));
            mMain.post(() -> {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) listener.onAdError(error);
            });
        }
    }

    @Override
    public void onBuffering(AdMediaInfo adMediaInfo) {
    }
}
