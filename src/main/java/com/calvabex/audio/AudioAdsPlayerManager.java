/*
 * requestAd finds the content's section from the number kept in METADATA_KEY_DISC_NUMBER, takes
 * its pre-roll ad tag and, when there is one, asks the IMA SDK for ads through an audio display
 * container whose player is the inner AdPlayer. The loaded ads manager is initialised, and started
 * on the LOADED event; the SDK then calls playAd, which hands the ad to the listener as video or
 * audio by its content type. The player reports end, error and buffering back through the
 * callbacks the SDK registered, kept in a static list so the static notify methods can reach them.
 */
package com.calvabex.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.SectionHandler;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests a pre-roll for a live stream through the IMA SDK, with the ad tag of the stream's
 * section, and hands the ad to the player: audio ads play in the player's MediaPlayer, video ads
 * in their own activity. The player reports the ad's end or error back through the static
 * notify calls, which reach the SDK's callbacks.
 */
public class AudioAdsPlayerManager implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {
    private static final String TAG = "AudioAdsPlayerManager";
    /**
     * Static so the static notify methods can reach the SDK without an instance; it is shared by
     * every instance and emptied by release.
     */
    private static final List<VideoAdPlayer.VideoAdPlayerCallback> sCallbacks = new ArrayList<>();
    /**
     * The ad the SDK loaded last; every notification names this ad, so a later loadAd replaces the
     * one reported.
     */
    private static AdMediaInfo sAdMediaInfo;

    private final Context mContext;
    private final ImaAdListener mListener;
    private MediaMetadataCompat mContent;
    /**
     * Set by the player that plays audio ads; getAdProgress reads position and duration from it.
     */
    private MediaPlayer mMediaPlayer;
    private AdsManager mAdsManager;
    /**
     * Content type of the loaded ad: e.g. "video/mp4" sends playAd down the video path, while null
     * or any other type goes to audio.
     */
    private String mAdContentType;

    public AudioAdsPlayerManager(Context context, ImaAdListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /** True when an ad was requested and the content waits for it; false to play the content now. */
    public boolean requestAd(MediaMetadataCompat content) {
        mContent = content;
        SectionHandler.NewsSection section = SectionHandler.getSection(
                content.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER));
        PrerollAdProperties props = section == null ? null : PrerollAdProperties.forSection(section.mPrerollAdUrl);
        String adTag = props == null ? null : props.getVideoAdCode();
        // A missing section, invalid pre-roll JSON or an empty tag all return false, so the caller
        // plays the content without an ad.
        if (TextUtils.isEmpty(adTag)) return false;

        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdsLoader adsLoader = factory.createAdsLoader(mContext, factory.createImaSdkSettings(),
                ImaSdkFactory.createAudioAdDisplayContainer(mContext, new AdPlayer()));
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);
        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(adTag);
        // The request runs asynchronously; its outcome arrives in onAdsManagerLoaded or onAdError.
        adsLoader.requestAds(request);
        return true;
    }

    public MediaMetadataCompat getMediaMetadataCompat() {
        return mContent;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public static void notifyImaSdkAboutAdEnded() {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : sCallbacks) callback.onEnded(sAdMediaInfo);
    }

    public static void notifyImaSdkAboutAdError(int what) {
        Log.w(TAG, "Ad playback error " + what);
        for (VideoAdPlayer.VideoAdPlayerCallback callback : sCallbacks) callback.onError(sAdMediaInfo);
    }

    public void notifyImaSdkAboutAdBuffering() {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : sCallbacks) callback.onBuffering(sAdMediaInfo);
    }

    @Override
    public void onAdsManagerLoaded(com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent event) {
        mAdsManager = event.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        // init starts loading the ads; start waits for the LOADED event in onAdEvent.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.w(TAG, "Ad error: " + adErrorEvent.getError().getMessage());
        // Still null when the error came from the loader before any manager loaded.
        if (mAdsManager != null) mAdsManager.destroy();
        // The listener hears of every error, from the loader or the manager alike.
        mListener.onAdError(adErrorEvent);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
            mAdContentType = adEvent.getAd().getContentType();
            mAdsManager.start();
        } else if (adEvent.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
            // Frees the manager once every ad has played.
            mAdsManager.destroy();
        }
    }

    /** The SDK's view of the app's player. */
    private class AdPlayer implements VideoAdPlayer {
        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            sCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            sCallbacks.remove(callback);
        }

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            sAdMediaInfo = adMediaInfo;
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            if (mAdContentType != null && mAdContentType.startsWith("video"))
                mListener.playVideoAd(adMediaInfo, null);
            else
                mListener.playAudioAd(adMediaInfo);
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
        }

        @Override
        public void release() {
            sCallbacks.clear();
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // Before a player is set or an ad is loaded, the SDK is told the time is not ready
            // rather than given a position of zero.
            if (mMediaPlayer == null || sAdMediaInfo == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            try {
                return new VideoProgressUpdate(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            } catch (IllegalStateException e) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        }

        @Override
        public int getVolume() {
            // Always reports full volume; the player's volume is not tracked.
            return 100;
        }
    }
}
