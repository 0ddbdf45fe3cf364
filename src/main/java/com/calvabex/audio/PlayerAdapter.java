/*
 * Defines the player contract that each playback engine fills in. getProgress, seekTo, setVolume
 * and setPlaybackSpeed do nothing by default, and getProgress reports 0. The final play, pause and
 * stop methods only forward to the onPlay, onPause and onStop hooks.
 */
package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

/**
 * The player behind AudioService: the service calls play/pause/stop and the transport members,
 * each adapter supplies the engine.
 */
public abstract class PlayerAdapter {
    protected final Context mApplicationContext;

    public PlayerAdapter(Context context) {
        // Keeps the application context instead of the one passed in, so the adapter holds no
        // reference to the caller's own context.
        mApplicationContext = context.getApplicationContext();
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    public long getProgress() {
        return 0;
    }

    public void seekTo(long position) {
    }

    public void setVolume(float volume) {
    }

    public void setPlaybackSpeed(float speed) {
    }

    protected abstract void onPlay();

    protected abstract void onPause();

    public abstract void onStop();

    public abstract void stopAd();

    public final void play() {
        onPlay();
    }

    public final void pause() {
        onPause();
    }

    public final void stop() {
        onStop();
    }
}
