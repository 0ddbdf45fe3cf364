/*
 * Stand-in for ExoPlayer's IMA extension (an ad service, not served for ExoPlayer 2.19.1): it reads
 * the ad tag through the IMA SDK stand-in and hands ExoPlayer a one-ad pre-roll with the ad's media
 * file; with no ad the content plays at once.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays only a single pre-roll, built from the tag's first linear ad. ExoPlayer's IMA extension
 * instead schedules every ad group that the ad response gives, including mid-rolls and post-rolls.
 * When the request fails or the ad's playback fails, an AdPlaybackState with no ad groups is sent,
 * so the content starts at once.
 */
public class ImaAdsLoader implements AdsLoader, VideoAdPlayer {
    private final Context mContext;
    private final List<VideoAdPlayerCallback> mCallbacks = new ArrayList<>();
    private Player mPlayer;
    private EventListener mEventListener;
    private AdPlaybackState mState;
    private AdsManager mAdsManager;
    private AdMediaInfo mAd;
    private Object mAdsId;

    /** The pre-roll has played when the player leaves it for the content. */
    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (mAd != null && oldPosition.adGroupIndex != C.INDEX_UNSET && newPosition.adGroupIndex == C.INDEX_UNSET) {
                update(mState.withPlayedAd(oldPosition.adGroupIndex, oldPosition.adIndexInAdGroup));
                for (VideoAdPlayerCallback callback : new ArrayList<>(mCallbacks)) callback.onEnded(mAd);
            }
        }
    };

    private ImaAdsLoader(Context context) { mContext = context; }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) { mContext = context; }

        public ImaAdsLoader build() { return new ImaAdsLoader(mContext); }
    }

    @Override
    public void setPlayer(Player player) { mPlayer = player; }

    @Override
    public void release() {
        if (mAdsManager != null) mAdsManager.destroy();
    }

    /**
     * The content types are ignored in this stub, whereas the real loader uses them to limit which
     * ad media formats IMA may choose.
     */
    @Override
    public void setSupportedContentTypes(@C.ContentType int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        mEventListener = eventListener;
        if (mPlayer != null) mPlayer.addListener(mPlayerListener);
        if (mState != null) {
            eventListener.onAdPlaybackState(mState);
            return;
        }
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        com.google.ads.interactivemedia.v3.api.AdsLoader loader = factory.createAdsLoader(mContext,
                factory.createImaSdkSettings(), ImaSdkFactory.createAudioAdDisplayContainer(mContext, this));
        loader.addAdsLoadedListener(event -> {
            mAdsManager = event.getAdsManager();
            mAdsManager.addAdEventListener(adEvent -> {
                if (adEvent.getType() == AdEvent.AdEventType.LOADED) mAdsManager.start();
            });
            mAdsManager.addAdErrorListener(error -> update(new AdPlaybackState(adsId)));
            mAdsManager.init();
        });
        // No ad: the content plays at once.
        loader.addAdErrorListener(error -> update(new AdPlaybackState(adsId)));
        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(adTagDataSpec.uri.toString());
        mAdsId = adsId;
        loader.requestAds(request);
    }

    private void update(AdPlaybackState state) {
        mState = state;
        if (mEventListener != null) mEventListener.onAdPlaybackState(state);
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        if (mPlayer != null) mPlayer.removeListener(mPlayerListener);
        mEventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    /** The ad's media can't be played: the ad is skipped and the SDK told. */
    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        update(mState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        for (VideoAdPlayerCallback callback : new ArrayList<>(mCallbacks)) callback.onError(mAd);
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) { mCallbacks.add(callback); }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) { mCallbacks.remove(callback); }

    /** The tag's ad: a pre-roll of one ad with its media file. */
    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        mAd = adMediaInfo;
        update(new AdPlaybackState(mAdsId, 0).withAdCount(0, 1)
                .withAvailableAdUri(0, 0, Uri.parse(adMediaInfo.getUrl())));
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        return mPlayer != null && mPlayer.isPlayingAd()
                ? new VideoProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration()) : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    @Override
    public int getVolume() {
        return mPlayer == null ? 0 : (int) (mPlayer.getVolume() * 100);
    }
}
