/*
 * Wraps one inline WhizVideoPlayer for a story page. create builds it and sets it to autoplay, the
 * other calls forward to it, and onDestroy releases it.
 */
package com.calvabex.exoplayer;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * A video playing inside a story page: a WhizVideoPlayer in inline mode.
 */
public class InlineVideoPlayer {
    private WhizVideoPlayer mPlayer;

    public void create(FragmentActivity activity, PlayerView playerView, View progressView, VideoInfo video) {
        // Any earlier player is torn down first, so a page reused for another video never keeps
        // two alive.
        onDestroy();
        mPlayer = new WhizVideoPlayer(activity, true);
        mPlayer.setPlayerView(playerView);
        mPlayer.setProgressBar(progressView);
        mPlayer.setVideoInfo(video);
        mPlayer.setShouldAutoPlay(true);
    }

    /**
     * Needs create to have run first; unlike pauseVideo and resumeVideo, this call and the next
     * two don't check for a missing player.
     */
    public void setPlayerStateListener(WhizVideoPlayer.VideoPlayerStateListener listener) {
        mPlayer.setPlayerStateListener(listener);
    }

    public void setPlayerUIViews(TextView castingStatus, View playIcon) {
        mPlayer.setInlinePlayerViews(castingStatus, playIcon);
    }

    public void play() {
        mPlayer.play();
    }

    public void pauseVideo() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void resumeVideo() {
        if (mPlayer != null) {
            mPlayer.resumeVideo();
        }
    }

    public void onDestroy() {
        if (mPlayer != null) {
            // The player is released before it is destroyed; nulling the field turns later
            // onDestroy calls into no-ops.
            mPlayer.release();
            mPlayer.destroy();
            mPlayer = null;
        }
    }
}
