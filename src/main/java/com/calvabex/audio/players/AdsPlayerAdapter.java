/*
 * Plays ad audio through a MediaPlayer and opens video ads in a separate activity, acting as the
 * ImaAdListener for an AudioAdsPlayerManager. playFromMedia creates a manager that requests an ad,
 * and the manager calls back playAudioAd or playVideoAd, which set adType to "audio" or "video".
 * Audio ads go through playAudio, which prepares asynchronously and starts playback when prepared.
 * Completion, player error, ad error and the video activity's broadcast each reset adType to
 * "none" and report onAdPlaybackCompleted with the manager's metadata. Every state change reaches
 * the PlaybackInfoListener through setNewState as a PlaybackStateCompat that carries the actions
 * allowed in that state.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;

/**
 * Exposes the functionality of the {@link MediaPlayer} for playing ads and implements the
 * {@link PlayerAdapter}.
 */
public final class AdsPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnErrorListener, ImaAdListener {

    /**
     * The application context is not an Activity, so playVideoAd adds the new-task flags when it
     * starts the video activity.
     */
    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private AudioAdsPlayerManager audioAdsPlayerManager;
    /**
     * Holds "none", "audio" or "video" for the ad in progress; "none" makes the next playFromMedia
     * request a fresh ad.
     */
    private String adType = "none";
    /**
     * URL last handed to the player; playAudio compares against it to resume rather than reload,
     * and release() does not clear it.
     */
    private String mAudioUrl;
    private final PlaybackInfoListener mPlaybackInfoListener;
    private final VideoAdCallbackReceiver receiveVideoAdCallbacks;
    /**
     * Metadata of the item the ad was requested for, taken from the manager when an ad ends;
     * isAudioChanged compares titles against it.
     */
    private MediaMetadataCompat mCurrentMedia;
    /**
     * Last state passed to setNewState; getAvailableActions and getProgress read it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * A value of -1 means no pending position; a value of 0 or more is reported instead of the
     * player position until a PLAYING state is reported.
     */
    private int mSeekWhileNotPlaying = -1;
    //Ad Stuff
    private boolean isAdRequested = false;
    private boolean isAdPaused = false;

    public AdsPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);

        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
        receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
    }

    /**
     * Builds a player only when none exists, so after release() the next audio ad gets a fresh
     * player with cleared flags.
     */
    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            isAdRequested = false;
            isAdPaused = false;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);

            // The manager's metadata is read before the manager is dropped; adType returns to
            // "none" so the next playFromMedia requests a new ad.
            mMediaPlayer.setOnCompletionListener(player ->
            {
                isAdRequested = false;
                mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
                mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
                audioAdsPlayerManager = null;
                adType = "none";
            });
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {

        if (!adType.equals("none")) {
            // After a stop the ad's player is gone, and the item is asked for again.
            if (adType.equals("audio") && mMediaPlayer != null && !isAudioChanged(metadata)) {
                Log.d("TEST", "AdsPlayerAdapter.playFromMedia: ad is already playing");
                if (mMediaPlayer.isPlaying()) {
                    Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - calling onPause()");
                    onPause();
                } else {
                    Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - calling onPlay()");
                    onPlay();
                }
                return;
            }
        }

        Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - requesting ad...");
        // Any earlier ad state is discarded; the new manager calls back into this adapter as its
        // ImaAdListener.
        adType = "none";
        audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
        isAdRequested = audioAdsPlayerManager.requestAd(metadata);
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * A null current item counts as changed; otherwise only the titles are compared, so two items
     * with equal titles count as the same.
     */
    private boolean isAudioChanged(MediaMetadataCompat metadata) {
        if (mCurrentMedia == null) {
            return true;
        }
        return !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                .equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /**
     * A repeated URL only resumes a stopped player; a new URL releases the old player, builds
     * another, sets the source and prepares asynchronously.
     */
    private void playAudio(String adUrl) {
        if (adUrl.equals(mAudioUrl)) {
            // If we are still using the same last media, just check if we were
            // paused and need to resume.
            if (!isPlaying()) {
                play();
            }
        } else {
            release();
            initializeMediaPlayer();

            try {
                // When offline, STATE_ERROR is reported and mAudioUrl is left unchanged, so a
                // later call with the same URL tries loading again.
                if (MFApp.isIsOnline()) {
                    mMediaPlayer.setDataSource(mContext, Uri.parse(adUrl));
                } else {
                    setNewState(PlaybackStateCompat.STATE_ERROR, false);
                    return;
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to play media ad: " + adUrl, e);
            }

            try {
                // The prepared listener is set before prepareAsync so the callback cannot be
                // missed.
                mMediaPlayer.setOnPreparedListener(player -> {
                            play();
                            setNewState(PlaybackStateCompat.STATE_PLAYING,true);
                            AudioPlayerViewModel.getInstance().setPlaying(true);
                        }
                );
                mMediaPlayer.prepareAsync();
                // CONNECTING is reported while preparation runs; PLAYING follows from the prepared
                // listener.
                setNewState(PlaybackStateCompat.STATE_CONNECTING, true);

            } catch (Exception e) {
                throw new RuntimeException("Failed to play audio: " + adUrl, e);
            }

            // Recorded only after preparation was queued; a thrown exception leaves the previous
            // URL in place.
            mAudioUrl = adUrl;
        }
    }

    @Override
    public void onStop() {
        // The state is reported before release so the position is still read from the live player.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        // Returns 0 with no player, in the error state, or when reading the position throws.
        if (mMediaPlayer == null || mState == PlaybackStateCompat.STATE_ERROR) {
            return 0;
        } else {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
    }

    @Override
    protected void onPlay() {
        // Starts only a player that exists and is not already playing, then clears the pause and
        // request flags.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            isAdPaused = false;
            AudioPlayerViewModel.getInstance().setPlaying(true);
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            isAdRequested = false;
        }
    }

    @Override
    protected void onPause() {
        // Pauses only audio ads; an IllegalStateException from the player is logged and the state
        // is left unchanged.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() && adType.equals("audio")) {
            try {
                mMediaPlayer.pause();
                isAdPaused = true;
                setNewState(PlaybackStateCompat.STATE_PAUSED,false);
                AudioPlayerViewModel.getInstance().setPlaying(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void setNewState(int newPlayerState, boolean callOnPlaybackCompleted) {
        mState = newPlayerState;

        long reportPosition;
        // A pending position is reported as is and dropped only once PLAYING is reported;
        // otherwise the player position is used, or 0 with no player.
        if (mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying;
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            reportPosition =
                    (mMediaPlayer == null)
                            ? 0 : mMediaPlayer.getCurrentPosition();
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState, reportPosition, SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }


    private long getAvailableActions() {
        // Play-from-media-id is allowed in every state. For example, PLAYING gives
        // PLAY_FROM_MEDIA_ID, STOP and PAUSE; NONE, CONNECTING and ERROR fall to the default,
        // which allows every listed action.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }

    // Implementation of onErrorListener.

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops and releases the player, then reports completion with true so the requested item
        // can carry on. Returning true marks the error as handled, so MediaPlayer does not also
        // call the completion listener.
        adType = "none";
        onStop();
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
        return true;
    }

    @Override
    public void playAudioAd(AdMediaInfo audioUrl) {

        // A repeated audio callback only resumes a stopped player; while a video ad runs the
        // callback is ignored.
        if (adType.equals("audio")) {
            if (!isPlaying()) {
                play();
            }
            return;
        } else if (adType.equals("video")) {
            return;
        }

        // The ad metadata borrows the requested item's album art and is flagged as an
        // advertisement with value 1.
        MediaMetadataCompat tempData = audioAdsPlayerManager.getMediaMetadataCompat();
        MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioUrl.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioUrl.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, tempData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1)
                .build();
        AudioPlayerViewModel.getInstance().setAdMediaMetadata(metadataCompat);
        // The listener hears about the ad before playback is queued; adType becomes "audio" even
        // when playAudio stops early because the device is offline.
        mPlaybackInfoListener.onAdPlaybackStarted(metadataCompat);
        playAudio(audioUrl.getUrl());
        adType = "audio";
    }

    @Override
    public void playVideoAd(AdMediaInfo videoUrl, String clickThroughUrl) {

        // Mirrors playAudioAd's guards: a repeated video ad is ignored, and a running audio ad is
        // resumed instead.
        if (adType.equals("video")) {
            return;
        } else if (adType.equals("audio")) {
            if (!isPlaying()) {
                play();
            }
            return;
        }

        Log.d("test", "Ad URL: " + videoUrl.getUrl());

        // The video ad activity receives the media URL and the click-through URL as extras.
        Intent adIntent = new Intent(mContext, VideoAdPlayer.class);
        adIntent.putExtra("url", videoUrl.getUrl());
        adIntent.putExtra("clickThroughUrl", clickThroughUrl);

        if (!(mContext instanceof Activity)) {
            adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        mContext.startActivity(adIntent);
        adType = "video";
        // The receiver is registered after the activity starts and unregisters itself on its first
        // broadcast, so each video ad gets one registration.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
        mContext.registerReceiver(receiveVideoAdCallbacks, intentFilter);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // An ad failure ends the ad at once and reports completion with true, so the requested
        // item plays without an ad.
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
    }

    @Override
    public void stopAd() {

    }

    /**
     * The finished flag comes from the video activity's broadcast and is false when the extra is
     * absent.
     */
    private void onVideoAdCompleted(boolean finished) {
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, finished);
    }

    public boolean isAdRequested() {
        return isAdRequested;
    }

    public boolean isAdPaused() {
        return isAdPaused;
    }

    /**
     * Lets callers clear or set the request flag from outside, for example once they have handled
     * a pending request.
     */
    public void setAdRequested(boolean adRequested) {
        isAdRequested = adRequested;
    }

    private class VideoAdCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means one broadcast completes one video ad; later broadcasts are
            // not received until playVideoAd registers again.
            context.unregisterReceiver(receiveVideoAdCallbacks);
            onVideoAdCompleted(intent.getBooleanExtra("is_ad_finished", false));
        }
    }
}
