/*
 * Keeps one shared record of the player's current media, the media an ad displaced, and the
 * playing and subscription flags. Observers get the new metadata when the media id changes and a
 * Boolean when the playing state flips, so they must check the argument's type. setAdMediaMetadata
 * swaps in an ad without notifying anyone.
 */
package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.audiodownloads.AudioDownloadsModel;

import java.util.Observable;

/**
 * Observable holder of the audio player's current media and playing state.
 * */
public class AudioPlayerViewModel extends Observable {
    /**
     * Created lazily by getInstance; destroy resets it so the next call builds a fresh instance
     * with default state and no observers.
     */
    private static AudioPlayerViewModel audioPlayerViewModel = null;
    private MediaMetadataCompat mediaMetadata = null;
    /**
     * Holds the media that was current when an ad replaced it; null otherwise.
     */
    private MediaMetadataCompat queuedMediaMetadata = null;
    private boolean isPlaying = false;
    private boolean isSubscriptionValidated = false;

    private AudioPlayerViewModel() {
    }

    public static AudioPlayerViewModel getInstance() {
        if (audioPlayerViewModel == null) {
            audioPlayerViewModel = new AudioPlayerViewModel();
        }
        return audioPlayerViewModel;
    }

    public MediaMetadataCompat getCurrentMediaMetadata() {
        return mediaMetadata;
    }

    private boolean isAdvt(MediaMetadataCompat mediaMetadata) {
        // An item counts as an ad only when its advertisement flag is exactly 1; null metadata is
        // never an ad.
        return (mediaMetadata != null && mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 1);
    }

    public boolean isCurrentMediaAdvt() {
        return isAdvt(mediaMetadata);
    }

    public long getCurrentMediaSectionId() {
        // The section id is carried in the disc-number field; 0 when nothing is loaded.
        return (mediaMetadata != null) ? mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER) : 0;
    }

    public String getNowPlayingAudioUrl() {
        if (mediaMetadata != null) {
            // The media id doubles as the audio URL; a missing one becomes an empty string.
            String nowPlayingAudioUrl = mediaMetadata.getDescription().getMediaId();
            return (nowPlayingAudioUrl != null) ? nowPlayingAudioUrl : "";
        } else {
            return "";
        }
    }

    public String getQueuedMediaAudioUrl() {
        if (queuedMediaMetadata != null) {
            String nowPlayingAudioUrl = queuedMediaMetadata.getDescription().getMediaId();
            return (nowPlayingAudioUrl != null) ? nowPlayingAudioUrl : "";
        } else {
            return "";
        }
    }

    public boolean canPlayOffline() {
        if (mediaMetadata != null) {
            String mediaId = mediaMetadata.getDescription().getMediaId();
            return AudioDownloadsModel.getInstance().isDownloaded(mediaId);
        }
        return false;
    }

    public void setAdMediaMetadata(MediaMetadataCompat adMediaMetadata) {
        // This swap sends no notification and always overwrites the queued media, even with null.
        queuedMediaMetadata = mediaMetadata;
        mediaMetadata = adMediaMetadata;
    }

    public MediaMetadataCompat getQueuedMediaMetadata() {
        return queuedMediaMetadata;
    }

    public void setMediaMetadata(MediaMetadataCompat mediaMetadata) {
        if (mediaMetadata == null) return;
        // Reloading the same media id is ignored, so repeated updates neither reset the playing
        // flag nor notify twice.
        if (this.mediaMetadata == null || !java.util.Objects.equals(this.mediaMetadata.getDescription().getMediaId(), mediaMetadata.getDescription().getMediaId())) {
            // Example: track A current, ad B arrives, so queued is A; track C then arrives, so
            // queued becomes null.
            queuedMediaMetadata = (isAdvt(mediaMetadata)) ? this.mediaMetadata : null;
            this.mediaMetadata = mediaMetadata;
            // New media starts paused and counted as validated until setSubscriptionValidated says
            // otherwise.
            isPlaying = false;
            isSubscriptionValidated = true;
            setChanged();
            notifyObservers(this.mediaMetadata);
        }
    }

    public boolean isSubscriptionValidated() {
        return isSubscriptionValidated;
    }

    public void setSubscriptionValidated(boolean isSubscriptionValidated) {
        this.isSubscriptionValidated = isSubscriptionValidated;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        // Notifies only on an actual change, passing the Boolean state.
        if (isPlaying != playing) {
            isPlaying = playing;
            setChanged();
            notifyObservers(isPlaying);
        }
    }

    public void destroy() {
        audioPlayerViewModel = null;
    }
}
