/*
 * Callback base for playback events: subclasses must handle playback state changes and may
 * override the empty hooks for completion, preparation and ad playback.
 */
package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackInfoListener {
    public void onPlaybackCompleted(){}
    public void onPlayerPrepared(){}
    public void onAdPlaybackStarted(MediaMetadataCompat metadataCompat){}
    public void onAdPlaybackCompleted(MediaMetadataCompat metadataCompat, boolean adPlaySuccess){}
    public abstract void onPlaybackStateChange(PlaybackStateCompat state);
}
