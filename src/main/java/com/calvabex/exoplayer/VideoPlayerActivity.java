/*
 * Opens full-screen playback for a content item. startActivity picks the stream and thumbnail from
 * the item's media list, looks up the section's pre-roll ad tag, and passes everything as intent
 * extras. onCreate rebuilds a VideoInfo from those extras, wires a non-inline WhizVideoPlayer to
 * the layout's views and starts it, then shows the Cast button and logs a page view. The
 * activity's lifecycle callbacks drive the player, and the player's listener callbacks close the
 * screen at the end or show an error as the title.
 */
package com.calvabex.exoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A video full screen, with the section's pre-roll when it has one.
 */
public class VideoPlayerActivity extends MFFragmentActivity implements WhizVideoPlayer.VideoPlayerStateListener {
    private WhizVideoPlayer mPlayer;

    /**
     * Plays the item's first video (else its link). launchedFrom tells where it was started: 0 a
     * section, 3 a push message.
     */
    public static void startActivity(FragmentActivity activity, int launchedFrom, ContentTable.ContentItem item,
                                     SectionHandler.NewsSection section) {
        // The item's link and icon are the fallbacks when no media entry qualifies or the list
        // can't be parsed.
        String url = item.getUri();
        String thumbnail = item.getIconPath();
        try {
            JSONArray media = new JSONArray(item.getMediaList());
            for (int i = 0; i < media.length(); i++) {
                JSONObject m = media.getJSONObject(i);
                // Only the first entry of type video with a non-empty media field is taken; its
                // thumbnail replaces the icon only when the entry has one.
                if ("video".equals(m.optString("type")) && !TextUtils.isEmpty(m.optString("media"))) {
                    url = m.getString("media");
                    thumbnail = m.optString("thumbnail", thumbnail);
                    break;
                }
            }
        } catch (Exception e) {
            // No media list: the item's link is the video.
        }
        // With no section there is no pre-roll, so the adTagUrl extra is null.
        PrerollAdProperties preroll = section == null ? null : PrerollAdProperties.forSection(section.mPrerollAdUrl);
        Intent intent = new Intent(activity, VideoPlayerActivity.class)
                .putExtra("launchedFrom", launchedFrom)
                .putExtra("videoUrl", url)
                .putExtra("videoTitle", item.getTitle())
                .putExtra("thumbnailUrl", thumbnail)
                .putExtra("captionsUrl", item.getDfxpUri())
                .putExtra("adTagUrl", preroll == null ? null : preroll.getVideoAdCode());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("videoTitle"));
        VideoInfo video = new VideoInfo(intent.getStringExtra("videoUrl"), intent.getStringExtra("videoTitle"));
        video.setThumbnailUrl(intent.getStringExtra("thumbnailUrl"));
        // An empty captions extra is stored as null, which VideoInfo treats as no captions.
        video.setCaptionsUrl(TextUtils.isEmpty(intent.getStringExtra("captionsUrl")) ? null : intent.getStringExtra("captionsUrl"));
        video.setAdTagUrl(intent.getStringExtra("adTagUrl"));
        mPlayer = new WhizVideoPlayer(this, false);
        PlayerView playerView = findViewById(R.id.playerView);
        mPlayer.setPlayerView(playerView);
        mPlayer.setProgressBar(findViewById(R.id.progress));
        mPlayer.setCCbutton(findViewById(R.id.btnCaptions));
        mPlayer.setPlayerStateListener(this);
        mPlayer.setVideoInfo(video);
        mPlayer.setShouldAutoPlay(true);
        mPlayer.play();
        // The Cast button shows where Cast is set up.
        MediaRouteButton castButton = findViewById(R.id.castButton);
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
            UIUtils.setAppColor(this, castButton, true);
            castButton.setVisibility(View.VISIBLE);
        }
        AnalyticsManager.logPageView(this, video.getVideoTitle(), video.getVideoUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes each time the screen comes back to the foreground.
        mPlayer.resumeVideo();
    }

    @Override
    protected void onStop() {
        mPlayer.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player lives until the activity is destroyed; onStop only passes the stop on to it.
        mPlayer.release();
        mPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onPlaybackComplete() {
        // The screen closes once the video has played to its end.
        finish();
    }

    @Override
    public void onPlaybackError(String message) {
        if (message != null) {
            // A null message keeps the current title.
            setTitle(message);
        }
    }
}
