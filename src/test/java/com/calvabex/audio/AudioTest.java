/*
 * Plays podcast episodes through the audio service that AudioServiceTestBase sets up, and checks
 * the mini player, the media notification, downloads and the downloads sheet. Most tests first
 * open the podcast section with openPodcasts and then act on its rows. The download tests use
 * download to start a part's download from its row menu, and openDownloads to reach the sheet,
 * which lives in a dialog window of its own. Playback state is read from AudioPlayerViewModel and
 * downloads from AudioDownloadsModel, both reached through getInstance.
 */
package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.exoplayer.ExoDownloadService;
import com.calvabex.exoplayer.ExoPlayerUtils;
import com.calvabex.mflib_common.R;

import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Audio: the podcast section, playing an episode through the audio service, its controls, downloads. */
public class AudioTest extends AudioServiceTestBase {
    /**
     * The two parts of the first episode, in the order Next moves through them. Both are among the
     * files the base registers with ShadowMediaPlayer.
     */
    private static final String PART_ONE = AUDIO + "701a.wav";
    private static final String PART_TWO = AUDIO + "701b.wav";

    private RecyclerView openPodcasts() throws Exception {
        openSection("Podcasts");
        View screen = mController.get().getWindow().getDecorView();
        // Waits for the first episode's title before handing out the list, so row 0 is laid out.
        assertTrue(waitFor(() -> visibleTexts(screen).contains("Part one: the harbor")));
        return mController.get().findViewById(R.id.section_content);
    }

    @Test
    public void tappingAnEpisodePlaysItInTheAudioService() throws Exception {
        RecyclerView list = openPodcasts();
        View row = list.getLayoutManager().findViewByPosition(0);
        // A tap on a row's parts area starts that episode's first part.
        row.findViewById(R.id.segmentsLayout).performClick();
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        assertEquals(PART_ONE, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        View bar = mController.get().findViewById(R.id.common_audio_player_fragment_container);
        // While playing, the bar shows the episode title and a Pause label; the bar's texts serve
        // as the failure message.
        assertTrue(visibleTexts(bar).toString(), waitFor(() -> visibleTexts(bar).contains("Morning briefing")
                && visibleTexts(bar).contains("Pause")));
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
        // Next, pressed after a pause, both moves to PART_TWO and starts playing again.
        activity.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> PART_TWO.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())
                && AudioPlayerViewModel.getInstance().isPlaying()));
        // The speed is kept for the next start.
        activity.findViewById(R.id.btnSpeed).performClick();
        // One tap on the speed button stores 1.25; the 0f delta makes the float comparison exact.
        assertEquals(1.25f, com.calvabex.utils.UserPrefs.getAudioPlaybackSpeed(1f), 0f);
        // The notification opens the episode's section with the player.
        android.app.Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The extra is read through Number, so any numeric type stored under SectionId passes.
        assertEquals(70, ((Number) open.getExtras().get("SectionId")).intValue());
    }

    @Test
    public void offlineAnEpisodeEndsInTheErrorState() throws Exception {
        RecyclerView list = openPodcasts();
        // The active network is removed only after the feed has loaded, so the tap itself meets
        // the offline case.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.segmentsLayout).performClick();
        View screen = mController.get().getWindow().getDecorView();
        // The error text is the app's audio_error string, and the player is not playing
        // afterwards.
        assertTrue(waitFor(() -> visibleTexts(screen).contains(mController.get().getString(R.string.audio_error))));
        assertTrue(!AudioPlayerViewModel.getInstance().isPlaying());
    }

    /** The device's network has validated internet access, which the download service asks for. */
    private static void validatedInternet() {
        android.net.ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities are set on the network that getActiveNetwork reports.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    /** Downloads a part of an episode with the row's download icon. */
    private void download(RecyclerView list, int row, int part) throws Exception {
        // The row may be off screen; after scrolling, the wait makes sure it is laid out before
        // its views are read.
        list.scrollToPosition(row);
        assertTrue(waitFor(() -> list.getLayoutManager().findViewByPosition(row) != null));
        ViewGroup parts = list.getLayoutManager().findViewByPosition(row).findViewById(R.id.segmentsLayout);
        // part indexes the children of the row's parts area. The download icon opens a popup whose
        // Download entry starts the download.
        parts.getChildAt(part).findViewById(R.id.ivDownload).performClick();
        pickPopupItem("Download");
    }

    private View openDownloads() throws Exception {
        // The menu action is sent straight to onOptionsItemSelected, with no menu inflated.
        mController.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_downloads));
        assertTrue(waitFor(() -> mController.get().getSupportFragmentManager().findFragmentByTag("AUDIO_DOWNLOADS") != null));
        DialogFragment sheet = (DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag("AUDIO_DOWNLOADS");
        // The sheet is a dialog with its own window, so its decor view, not the activity's, holds
        // its rows.
        return sheet.getDialog().getWindow().getDecorView();
    }

    @Test
    public void aDownloadedEpisodePlaysOfflineFromTheDownloadsSheet() throws Exception {
        RecyclerView list = openPodcasts();
        download(list, 0, 0);
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().isDownloaded(PART_ONE)));
        File file = new File(mController.get().getFilesDir(), AudioDownloadsModel.getInstance().getDownloadInfo(PART_ONE).getLocalFilePath());
        // The saved file has the same length as the fixture file.
        assertEquals(new File("src/test/resources/feeds/audio/701a.wav").length(), file.length());
        // The local copy gets its own media info, so ShadowMediaPlayer can also prepare it by its
        // file path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 10));
        View sheet = openDownloads();
        // Its row: section, title, publishing date (ArticleTimeStamp), the part's caption.
        assertTrue(waitFor(() -> visibleTexts(sheet).containsAll(List.of("Podcasts", "Morning briefing", "Dec 14, 2026"))));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        sheet.findViewById(R.id.ivPlayPause).performClick();
        // The sheet waits half a second for a new player bar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The reported URL is still the remote PART_ONE, even though the downloaded copy is played
        // with no network.
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()
                && PART_ONE.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())));
    }

    @Test
    public void aDownloadsSheetClosedBeforeItsPlayerBarIsUpLeavesNothingBehind() throws Exception {
        download(openPodcasts(), 0, 0);
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().isDownloaded(PART_ONE)));
        // This is the count before the sheet opens; it is compared again after the sheet is
        // dismissed.
        int observers = AudioPlayerViewModel.getInstance().countObservers();
        View sheet = openDownloads();
        assertTrue(waitFor(() -> sheet.findViewById(R.id.ivPlayPause) != null));
        sheet.findViewById(R.id.ivPlayPause).performClick();
        ((DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag("AUDIO_DOWNLOADS")).dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        // Nor does its list follow the player any more.
        assertEquals(observers, AudioPlayerViewModel.getInstance().countObservers());
    }

    @Test
    public void theDownloadsSheetSortsGroupsByItsSectionAndDeletes() throws Exception {
        RecyclerView list = openPodcasts();
        download(list, 0, 0);
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().isDownloaded(PART_ONE)));
        // Keeps the two downloads' times apart, so the newest-first order checked below has one
        // answer.
        Thread.sleep(5);
        download(list, 1, 0);
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().isDownloaded("http://127.0.0.1:8089/audio/702.wav")));
        View sheet = openDownloads();
        RecyclerView downloads = sheet.findViewById(android.R.id.list);
        // Both downloads are listed. In each row the section comes first, so the title checked
        // next sits at index 1.
        assertTrue(waitFor(() -> downloads.getAdapter() != null && downloads.getChildCount() == 2));
        // The newest download comes first, the oldest after Reverse.
        assertEquals("Weekend talk", visibleTexts(downloads.getChildAt(0)).get(1));
        sheet.findViewById(R.id.ivSort).performClick();
        pickPopupItem("Reverse");
        assertTrue(waitFor(() -> visibleTexts(downloads.getChildAt(0)).contains("Morning briefing")));
        sheet.findViewById(R.id.ivSort).performClick();
        pickPopupItem("Section");
        // Grouping by section adds a header row that holds only the section name, giving three
        // children: the header, then the two downloads.
        assertTrue(waitFor(() -> downloads.getChildCount() == 3 && visibleTexts(downloads.getChildAt(0)).equals(List.of("Podcasts"))));
        // Deletes from the last row upward, so removing a row never shifts the index of the row
        // still to be deleted; the header at index 0 is left alone.
        for (int row = 2; row >= 1; row--) {
            downloads.getChildAt(row).findViewById(R.id.ivMenu).performClick();
            pickPopupItem("Delete download");
            waitFor(() -> true);
        }
        // With both downloads gone, the empty view shows and the model's list is empty.
        assertTrue(waitFor(() -> sheet.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
        assertTrue(AudioDownloadsModel.getInstance().getDownloadsList().isEmpty());
    }

    @Test
    public void goToSectionInTheDownloadsSheetShowsTheEpisodesSection() throws Exception {
        download(openPodcasts(), 0, 0);
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().isDownloaded(PART_ONE)));
        // Going home first means the later title and content show that Go to section navigated.
        mController.get().showHomePage();
        View sheet = openDownloads();
        RecyclerView downloads = sheet.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> downloads.getChildCount() == 1));
        downloads.getChildAt(0).findViewById(R.id.ivMenu).performClick();
        pickPopupItem("Go to section");
        // getTitle returns a CharSequence, hence contentEquals.
        assertTrue(waitFor(() -> "Podcasts".contentEquals(mController.get().getTitle())
                && visibleTexts(mController.get().findViewById(R.id.section_content)).contains("Part one: the harbor")));
    }

    @Test
    public void aFailedDownloadLeavesNoRecord() throws Exception {
        RecyclerView list = openPodcasts();
        // Row 3's episode points at the 703 file, whose download the test expects to fail.
        // Afterwards no record exists for it and the audio folder under files holds no file.
        download(list, 3, 0);
        String missing = "http://127.0.0.1:8089/audio/703.wav";
        assertTrue(waitFor(() -> AudioDownloadsModel.getInstance().getDownloadInfo(missing) == null));
        assertEquals(0, new File(mController.get().getFilesDir(), "audio").list().length);
    }

    @Test
    public void theDownloadServiceDownloadsAndPostsTheFinishedNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        validatedInternet();
        // The request's data carries the episode title as UTF-8; the finished notification is
        // expected to show it as its big text.
        DownloadRequest request = new DownloadRequest.Builder("702", Uri.parse("http://127.0.0.1:8089/audio/702.wav"))
                .setData(Util.getUtf8Bytes("Weekend talk")).build();
        ServiceController<ExoDownloadService> service = Robolectric.buildService(ExoDownloadService.class,
                DownloadService.buildAddDownloadIntent(app, ExoDownloadService.class, request, false));
        // The service is created and then given the add intent with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The finished notification is expected under id 2.
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(2) != null));
        assertEquals("Weekend talk", shadowOf(notifications).getNotification(2).extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString());
        // The download index records as many bytes as the fixture file holds.
        assertEquals(new File("src/test/resources/feeds/audio/702.wav").length(),
                ExoPlayerUtils.getDownloadManager(app).getDownloadIndex().getDownload("702").getBytesDownloaded());
        service.destroy();
    }
}
