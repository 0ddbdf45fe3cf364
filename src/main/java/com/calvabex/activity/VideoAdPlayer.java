/*
 * Plays the ad video from the "url" extra in a full-screen ExoPlayer and broadcasts the outcome
 * once: true when playback reaches its end, false on a player error or a back press. finishAd is
 * the single exit path; it closes the activity, and onDestroy then releases the player.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Plays a video pre-roll of an audio stream full screen. When the ad ends it tells the audio
 * player by the broadcast INTENT_ACTION_VIDEO_AD with "is_ad_finished"; leaving it early or an
 * error reports false. A tap opens the ad's click-through page.
 */
public class VideoAdPlayer extends Activity {
    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.VIDEO_AD";
    private ExoPlayer mPlayer;
    /**
     * Set by the first finishAd call, so the broadcast goes out at most once even if an end event
     * and a back press both arrive.
     */
    private boolean mReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StyledPlayerView playerView = new StyledPlayerView(this);
        // Hides the playback controls so the ad cannot be paused or skipped; a tap goes to the
        // click listener instead.
        playerView.setUseController(false);
        setContentView(playerView);
        mPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(mPlayer);
        String clickThroughUrl = getIntent().getStringExtra("clickThroughUrl");
        // With no click-through URL no listener is set, so taps do nothing.
        if (!TextUtils.isEmpty(clickThroughUrl))
            playerView.setOnClickListener(v -> Utils.launchUrl(this, clickThroughUrl, "Advertisement", "VideoAd"));
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) finishAd(true);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                finishAd(false);
            }
        });
        mPlayer.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("url")));
        mPlayer.prepare();
        mPlayer.play();
    }

    private void finishAd(boolean isAdFinished) {
        if (!mReported) {
            mReported = true;
            sendBroadcast(new Intent(INTENT_ACTION_VIDEO_AD).putExtra("is_ad_finished", isAdFinished));
        }
        // Runs on every call, so a later call only closes again without a second broadcast.
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAd(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }
}
