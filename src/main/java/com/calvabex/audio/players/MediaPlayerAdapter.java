/*
 * Plays one content item at a time through a MediaPlayer, from a downloaded file when one is
 * recorded and otherwise from a stream, and can play an IMA ad before content that is marked
 * eligible. playFromMedia decides whether the request is new media, a pause/resume toggle or a tap
 * to ignore. For ad-eligible media it creates an AudioAdsPlayerManager and waits in CONNECTING,
 * and the ImaAdListener callbacks playAudioAd, playVideoAd and onAdError continue from there. Ad
 * completion, ad error and the video-ad broadcast each restore the content metadata held by the
 * manager and then play or stop content. Every state change goes through setNewState, which builds
 * the PlaybackStateCompat for the listener from the shared fields mState, mSeekWhileNotPlaying and
 * mCurrentMedia.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.io.File;

/**
 * PlayerAdapter implementation that uses a {@link MediaPlayer} to play both downloaded and
 * streamed audio, as well as IMA audio and video ads.
 */
public final class MediaPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnErrorListener, ImaAdListener {

    /**
     * Application context, so holding it does not retain an Activity; it is also why playVideoAd
     * adds the new-task flags.
     */
    private final Context mContext;
    private final PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Null after release() until initializeMediaPlayer() runs again; most methods check for null
     * before using it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * URL last passed to playAudio, which compares it to choose between resume and reload;
     * playFromMedia clears it for new media to force a reload.
     */
    private String mAudioUrl;
    /**
     * Set when the state becomes STOPPED; it makes the next playAudio reload the source even for
     * the same URL, then is cleared.
     */
    private boolean mCurrentMediaPlayedToCompletion;
    private MediaMetadataCompat mCurrentMedia;
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Only states set with isBufferingState false are stored here, so a transient CONNECTING or
     * BUFFERING does not replace it.
     */
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    /**
     * Seek target in ms taken while the player was not playing, or -1 for none; setNewState
     * reports it in place of the player position until a PLAYING state arrives.
     */
    private int mSeekWhileNotPlaying = -1;
    /**
     * Non-null only while an ad is requested or playing; the completion, error and buffering
     * handlers branch on it.
     */
    private AudioAdsPlayerManager audioAdsPlayerManager;
    /**
     * Holds "none", "audio" or "video"; playFromMedia treats any value other than "none" as an ad
     * already under way.
     */
    private String adType = "none";
    /**
     * Kept as one instance so the object registered in playVideoAd is the same one its onReceive
     * unregisters.
     */
    private final VideoAdCallbackReceiver receiveVideoAdCallbacks;


    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
        receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
    }

    /**
     * Creates a player and its listeners only when none exists, so repeated calls keep the current
     * player.
     */
    private void initializeMediaPlayer() {
        Log.d("TEST", "MediaPlayerAdapter.initializeMediaPlayer() START");
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
                Log.e(getClass().getSimpleName(), "onInfo(): " + what + ", " + extra);
                // When offline, buffering start and end are both reported as an error.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                    setNewState(MFApp.isIsOnline() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_ERROR, false);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                    setNewState(MFApp.isIsOnline() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_ERROR, false);
                // Returning true marks the info event as handled.
                return true;
            });
            mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> Log.e(getClass().getSimpleName(), "onBufferingUpdate(): " + percent + "%"));
            // With no ad manager the content itself finished. Otherwise the ad finished: IMA is
            // told, stopAd releases the ad player and restores the content metadata, and only then
            // is the content URI read from mCurrentMedia and played.
            mMediaPlayer.setOnCompletionListener(player -> {
                if (audioAdsPlayerManager == null) {
                    mPlaybackInfoListener.onPlaybackCompleted();
                } else {
                    AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
                    stopAd();
                    playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    audioAdsPlayerManager = null;
                }
            });
            // A new player starts with no ad type; playAudioAd therefore sets its type only after
            // playAudio returns.
            adType = "none";
        }
    }

    /**
     * In car UI mode playFromMedia never requests ads.
     */
    public boolean isCarUiMode() {
        UiModeManager um = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        return um.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        if (metadata == null) {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }
        // Media is new when nothing is loaded, the last state was ERROR (so a retry reloads), or
        // the URI differs. Example: the same URI while playing takes the else branch and pauses.
        boolean isNewMedia = mCurrentMedia == null || mState == PlaybackStateCompat.STATE_ERROR || !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        if (isNewMedia) {
            mAudioUrl = null;
            release();
            adType = "none";
        } else if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                onPause();
            } else {
                play();
            }
            AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
            return;
        } else if (mMediaPlayer == null && audioAdsPlayerManager != null) {
            return;
        }
        mCurrentMedia = metadata;
        // A genre of "true" marks ad-eligible media; a positive year value marks live media, which
        // never gets ads. Example: genre "true", year 0, not in car mode gives isAdsToBeShown
        // true.
        String isLiveChart = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        boolean isLive = mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_YEAR) > 0;
        boolean isAdsToBeShown = !isCarUiMode() && !TextUtils.isEmpty(isLiveChart) && isLiveChart.equals(String.valueOf(true));
        if (isLive)
            isAdsToBeShown = false;

        if (!isLive && isAdsToBeShown) {
            audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
            // If an ad type is already set, requestAd is skipped and the ad counts as shown;
            // otherwise a failed request falls through to plain content playback.
            isAdsToBeShown = !adType.equals("none") || audioAdsPlayerManager.requestAd(mCurrentMedia);
        }
        if (isAdsToBeShown) {
            // Wait for the ad to be loaded before playing the content
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
            return;
        }
        // No ad will play, so the manager is dropped before content starts.
        audioAdsPlayerManager = null;
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    private void playAudio(String url) {
        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");
        // Reload only when the URL changes or the last item played to completion; otherwise the
        // current player is resumed.
        boolean isSource = (!url.equals(mAudioUrl));
        if (mCurrentMediaPlayedToCompletion) {
            // Last audio file was played to completion, so force a reload of the media file
            // for playback even if the URL hasn't changed.
            isSource = true;
            mCurrentMediaPlayedToCompletion = false;
        }

        if (!isSource) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
            if (!isPlaying()) play();
        } else {
            // Each new source gets a fresh player.
            release();
            initializeMediaPlayer();

            try {
                AudioDownloadsTable.AudioDownloadItem downloadInfo = AudioDownloadsModel.getInstance().getDownloadInfo(url);
                // A file counts as downloaded only when a record exists with a positive timestamp;
                // anything else streams, which needs a connection. Offline, ERROR is set and the
                // method returns before mAudioUrl is stored, so the next call reloads.
                if (downloadInfo == null || downloadInfo.getDownloadTimestamp() <= 0) {
                    if (!MFApp.isIsOnline()) {
                        Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                        setNewState(PlaybackStateCompat.STATE_ERROR, false);
                        return;
                    }
                    Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");
                    mMediaPlayer.setDataSource(mContext, Uri.parse(url));
                } else {
                    Log.d("TEST", "MediaPlayerAdapter.playAudio: playing offline media");
                    // Stored download paths are relative to the app files directory.
                    File localFile = new File(mContext.getFilesDir(), downloadInfo.getLocalFilePath());
                    String audioUrl = localFile.getPath();
                    mMediaPlayer.setDataSource(mContext, Uri.parse(audioUrl));
                }
            } catch (Exception e) {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                e.printStackTrace();
                onError(mMediaPlayer, 0, 0);
            }

            try {
                // Saved speed is applied only to non-ad content that is not ad-eligible, matching
                // the speed setNewState reports.
                if (canUseCustomSpeed()) {
                    float playbackSpeed = UserPrefs.getAudioPlaybackSpeed(1f);
                    mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
                }
                // onPlay returns early while the state is CONNECTING, so the state is moved to
                // PLAYING before play() is called.
                mMediaPlayer.setOnPreparedListener((MediaPlayer mp) -> {
                    setNewState(PlaybackStateCompat.STATE_PLAYING, false);
                    play();
                });
                // Replaces the logging listener set in initializeMediaPlayer with one that reports
                // buffering to IMA during ads.
                mMediaPlayer.setOnBufferingUpdateListener((MediaPlayer mp, int percent) -> {
                    if (audioAdsPlayerManager != null)
                        audioAdsPlayerManager.notifyImaSdkAboutAdBuffering();
                });
                mMediaPlayer.prepareAsync();
                // Reported as buffering, so mPrevState keeps the last settled state.
                setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
            } catch (Exception e) {
                e.printStackTrace();
                onError(mMediaPlayer, 0, 0);
            }
            mAudioUrl = url;
        }
    }

    private boolean canUseCustomSpeed() {
        if (mCurrentMedia == null) return false;
        // Ad metadata has a positive advertisement value and never gets custom speed. Example:
        // genre "true" returns false; genre empty or "false" returns true.
        if (mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) > 0) return false;
        String isLiveChart = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        return TextUtils.isEmpty(isLiveChart) || isLiveChart.equals(String.valueOf(false));
    }

    @Override
    public void onStop() {
        // Setting STOPPED first marks the item completed and reports a position while the player
        // still exists; releasing afterwards forces a reload on the next play.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        release();
    }

    @Override
    public void stopAd() {
        // Does nothing without an ad manager. The ad player is paused and released, content
        // metadata is restored from the manager and reported with false, and the manager is
        // cleared last because it supplies that metadata.
        if (audioAdsPlayerManager != null) {
            AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
            adType = "none";
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
            onPause();
            release();
            mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
            AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
            mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, false);
            audioAdsPlayerManager = null;
        }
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
        // Reports 0 with no player or in ERROR; getCurrentPosition can throw in an invalid player
        // state, which is also caught and reported as 0.
        if (mMediaPlayer != null && mState != PlaybackStateCompat.STATE_ERROR) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    protected void onPlay() {
        // While connecting, the prepared listener starts playback instead.
        if (mMediaPlayer != null && mState == PlaybackStateCompat.STATE_CONNECTING)
            return;

        // Also skipped when the shared view model already reports playing; during an ad the
        // manager is handed the current player before it starts.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying()) {
            if (audioAdsPlayerManager != null)
                audioAdsPlayerManager.setMediaPlayer(mMediaPlayer);
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);
        }
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer != null) {
            try {
                // pause() throws IllegalStateException in states where pausing is invalid; it is
                // caught so PAUSED is still reported.
                mMediaPlayer.pause();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    private void setNewState(@PlaybackStateCompat.State int newPlayerState, boolean isBufferingState) {
        mState = newPlayerState;
        if (!isBufferingState)
            mPrevState = newPlayerState;

        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            // A stopped media player is on its last completed playback
            mCurrentMediaPlayedToCompletion = true;
        }

        Bundle extras = null;
        // For playing, paused and stopped states, also report the duration in the extras
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_STOPPED) {
            // Duration is read only while the player is actually playing; PAUSED and STOPPED
            // report 0.
            final int duration = mMediaPlayer != null && mMediaPlayer.isPlaying() ? mMediaPlayer.getDuration() : 0;
            extras = new Bundle(1);
            extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        long reportPosition = 0;
        final int timeSeeked;
        // Example: seekTo(30000) while paused stores 30000; PAUSED reports 30000, and the next
        // PLAYING report also gives 30000 and resets the field to -1.
        if ((timeSeeked = mSeekWhileNotPlaying) >= 0) {
            reportPosition = timeSeeked;
            if (mState == PlaybackStateCompat.STATE_PLAYING)
                mSeekWhileNotPlaying = -1;
        } else if (mMediaPlayer != null) {
            reportPosition = mMediaPlayer.getCurrentPosition();
        }

        float seekSpeed = 1.0f;
        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        if (extras != null)
            stateBuilder.setExtras(extras);
        if (canUseCustomSpeed())
            seekSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
        stateBuilder.setState(mState, reportPosition, seekSpeed);

        if (mCurrentMedia != null) {
            // parseBoolean yields false for null or anything but "true", so content that is not
            // ad-eligible gets the 10-second rewind and forward actions.
            if (!Boolean.parseBoolean(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("Go back 10 seconds", "Go back 10 seconds", R.drawable.ic_action_rewind).build());
                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("Skip ahead 10 seconds", "Skip ahead 10 seconds", R.drawable.ic_action_forward).build());
            }
        }
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    private long getBasicActions() {
        return PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE;
    }

    private long getAvailableActions() {
        long actions;
        // Ad-eligible media and ads, whose genre is "true", lack skip next and previous.
        boolean isLiveChart = mCurrentMedia != null && Boolean.parseBoolean(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        if (isLiveChart) {
            actions = getBasicActions();
        } else {
            actions = getBasicActions() |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP;
                break;
            // Covers NONE, CONNECTING, BUFFERING, ERROR and any other state.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            // The int cast wraps positions above Integer.MAX_VALUE ms.
            if (!mMediaPlayer.isPlaying()) mSeekWhileNotPlaying = (int) position;
            mMediaPlayer.seekTo((int) position);

            // Set the state (since it's the same as current state) because we want the
            // playback
            // state to be updated (because the position has changed, and we want the new
            // position to be reflected in the state).
            setNewState(mState, false);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Speed changes only once media is loaded, not in NONE or STOPPED.
        if (mMediaPlayer != null && (mState != PlaybackStateCompat.STATE_NONE && mState != PlaybackStateCompat.STATE_STOPPED)) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            // A new speed starts a prepared player, so a paused one is paused again.
            if (mState == PlaybackStateCompat.STATE_PAUSED) mMediaPlayer.pause();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // If in Ad state already, Notify IMA SDK about the error
            if (audioAdsPlayerManager != null)
                AudioAdsPlayerManager.notifyImaSdkAboutAdError(what);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The player cannot be used after the media server dies, so a new player is created,
        // without a source until the next playAudio.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // The media server died, so the player has to be recreated
            release();
            initializeMediaPlayer();
        }
        setNewState(PlaybackStateCompat.STATE_ERROR, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);
        // Returning true marks the error handled, so MediaPlayer does not call the completion
        // listener for it.
        return true;
    }


    @Override
    public void playAudioAd(AdMediaInfo info) {
        // The manager holds the content metadata; the ad metadata reuses its artwork and sets
        // genre "true" and advertisement 1, which turns off custom speed, the 10-second actions
        // and skip actions.
        MediaMetadataCompat currentMediaMetadata = audioAdsPlayerManager.getMediaMetadataCompat();
        MediaMetadataCompat adMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, info.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, info.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentMediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1)
                .build();
        AudioPlayerViewModel.getInstance().setMediaMetadata(adMetadata);
        mCurrentMedia = adMetadata;
        mPlaybackInfoListener.onAdPlaybackStarted(adMetadata);
        playAudio(info.getUrl());
        // Set after playAudio because initializeMediaPlayer resets adType to "none".
        adType = "audio";
    }

    @Override
    public void playVideoAd(AdMediaInfo info, String clickThroughUrl) {
        Log.d("test", "Ad URL: " + info.getUrl());

        Intent intent = new Intent(mContext, VideoAdPlayer.class);
        intent.putExtra("url", info.getUrl());
        intent.putExtra("clickThroughUrl", clickThroughUrl);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        adType = "video";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
        // The receiver waits for the VideoAdPlayer result broadcast, and onReceive unregisters it.
        mContext.registerReceiver(receiveVideoAdCallbacks, intentFilter);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Content metadata is restored and reported with true, then stopAd releases the ad player
        // and reports again with false, and content plays last.
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
        stopAd();
        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        audioAdsPlayerManager = null;
    }

    /**
     * A finished video ad goes straight to content; an unfinished one goes through stopAd, which
     * pauses and reports with false. The listener is then told either way before the manager is
     * cleared.
     */
    public void onVideoAdCompleted(boolean isAdFinished) {
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        if (isAdFinished)
            playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        else
            stopAd();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, isAdFinished);
        audioAdsPlayerManager = null;
    }

    private class VideoAdCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first broadcast, then relays the "is_ad_finished" extra, which
            // defaults to false when absent.
            context.unregisterReceiver(receiveVideoAdCallbacks);
            MediaPlayerAdapter.this.onVideoAdCompleted(intent.getBooleanExtra("is_ad_finished", false));
        }
    }
}
