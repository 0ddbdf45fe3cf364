package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio: the podcast section, playing an episode through the audio service, its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionFlagsShadows.Session.class, SessionFlagsShadows.Controller.class,
        SessionFlagsShadows.Controls.class})
public class AudioTest extends AppTestBase {
    private static final String PART_ONE = "http://127.0.0.1:8089/audio/701a.wav";
    private static final String PART_TWO = "http://127.0.0.1:8089/audio/701b.wav";
    private ActivityController<SectionFrontActivity> mController;
    private ServiceController<AudioService> mService;

    /**
     * The host's part: the device's media decoder knows the sample files, and binding to the
     * audio service reaches the service, as Android does.
     */
    @Before
    public void hostAudioService() {
        for (String url : new String[]{PART_ONE, PART_TWO, "http://127.0.0.1:8089/audio/702.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                mService.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stopAudioService() {
        mService.destroy();
    }

    private RecyclerView openPodcasts() throws Exception {
        mController = launchAndWaitForSections();
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            if (section.mLabel.equals("Podcasts")) SectionSelectorFragment.loadSection(section, mController.get());
        }
        mController.newIntent(shadowOf(mController.get()).getNextStartedActivity());
        View screen = mController.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> visibleTexts(screen).contains("Part one: the harbor")));
        return mController.get().findViewById(R.id.section_content);
    }

    @Test
    public void tappingAnEpisodePlaysItInTheAudioService() throws Exception {
        RecyclerView list = openPodcasts();
        View row = list.getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.segmentsLayout).performClick();
        View screen = mController.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        assertEquals(PART_ONE, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertTrue(visibleTexts(screen).toString(), waitFor(() -> visibleTexts(screen).contains("Morning briefing")
                && visibleTexts(screen).contains("Pause")));
        // The media notification is up while playing.
        assertNotNull(shadowOf(mService.get()).getLastForegroundNotification());
    }

    @Test
    public void theMiniPlayerPausesSkipsAndTheNotificationLeadsBackToTheSection() throws Exception {
        RecyclerView list = openPodcasts();
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.segmentsLayout).performClick();
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        SectionFrontActivity activity = mController.get();
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(waitFor(() -> !AudioPlayerViewModel.getInstance().isPlaying()));
        activity.findViewById(R.id.tvTitle).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> PART_TWO.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())
                && AudioPlayerViewModel.getInstance().isPlaying()));
        // The speed is kept for the next start.
        activity.findViewById(R.id.btnSpeed).performClick();
        assertEquals(1.25f, com.calvabex.utils.UserPrefs.getAudioPlaybackSpeed(1f), 0f);
        // The notification opens the episode's section with the player.
        android.app.Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(70, ((Number) open.getExtras().get("SectionId")).intValue());
    }

    @Test
    public void offlineAnEpisodeEndsInTheErrorState() throws Exception {
        RecyclerView list = openPodcasts();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.segmentsLayout).performClick();
        View screen = mController.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> visibleTexts(screen).contains(mController.get().getString(R.string.audio_error))));
        assertTrue(!AudioPlayerViewModel.getInstance().isPlaying());
    }
}
