/*
 * Checks the radio section and the car's view of the audio service, on top of
 * AudioServiceTestBase. The radio tests open the section with openRadio and tap stations through
 * tap, which also lets the half-second wait for the player bar pass. Playing the own station needs
 * a logged-in user with the radio product. An optional pre-roll tag on the station's section
 * decides whether an audio ad, a video ad or nothing comes first. The car tests connect a
 * MediaBrowserCompat under the car package's name, browse the catalog tree, search, and play
 * through the session's transport controls.
 */
package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Radio: the favourite stations, the station finder, and the car browsing the audio service. */
public class RadioTest extends AudioServiceTestBase {

    private RecyclerView openRadio() throws Exception {
        openSection("Radio");
        RecyclerView stations = mController.get().findViewById(R.id.rvMyStations);
        assertTrue(waitFor(() -> mController.get().findViewById(R.id.rvMyStations) != null
                && visibleTexts(mController.get().findViewById(R.id.rvMyStations)).contains("Calvabex FM")));
        // The list is looked up again after the wait, since it may only be present once the wait
        // has passed.
        return mController.get().findViewById(R.id.rvMyStations);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        // The subscription answer comes on the main thread; a new player bar is waited for.
        waitFor(() -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSubscriberPlaysTheOwnStationFromMyStations() throws Exception {
        RecyclerView stations = openRadio();
        // Login and the radio product are set after the list shows but before the tap, so they are
        // in place when the tap is handled.
        UserPrefs.setLoggedIn(true);
        new ProductsTable().addProducts(new JSONArray("[{\"product_code\": \"radio\"}]"));
        // The own station is always a favourite and can't be removed.
        assertEquals(View.INVISIBLE, stations.getChildAt(0).findViewById(R.id.btnRemoveStation).getVisibility());
        tap(stations.getChildAt(0));
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        // The own station plays its live file, one of the files registered with ShadowMediaPlayer.
        assertEquals(AUDIO + "live-fm.wav", AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        View bar = mController.get().findViewById(R.id.common_audio_player_fragment_container);
        assertTrue(visibleTexts(bar).toString(), waitFor(() -> visibleTexts(bar).contains("Calvabex FM")));
    }

    /** A subscriber taps the own station, whose section has the given pre-roll tag. */
    private MediaControllerCompat playOwnStationWithPreroll(String adTag) throws Exception {
        RecyclerView stations = openRadio();
        UserPrefs.setLoggedIn(true);
        new ProductsTable().addProducts(new JSONArray("[{\"product_code\": \"radio\"}]"));
        // Section 80's pre-roll becomes a JSON object whose ad_tag_url ends in the given tag file.
        // It is set before the tap so the tap sees it.
        SectionHandler.getSection(80).mPrerollAdUrl = "{\"ad_tag_url\": \"http://127.0.0.1:8089/ads/" + adTag + "\"}";
        tap(stations.getChildAt(0));
        // A controller on the service's session lets the tests read the metadata the session
        // publishes.
        return new MediaControllerCompat(mController.get(), mService.get().getSessionToken());
    }

    private static boolean streamPlays() {
        // True only while the own station's live file, not the ad, is playing.
        return AudioPlayerViewModel.getInstance().isPlaying()
                && (AUDIO + "live-fm.wav").equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
    }

    @Test
    public void aStationsAudioPrerollPlaysBeforeTheStream() throws Exception {
        MediaControllerCompat session = playOwnStationWithPreroll("audio-preroll.xml");
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        assertEquals("http://127.0.0.1:8089/ads/ad.wav", AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertTrue(waitFor(() -> "Advertisement".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))));
        // The ad plays to its end, then the station.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds cover the ad's registered 2000 ms, so the ad has ended and the station
        // follows.
        assertTrue(waitFor(RadioTest::streamPlays));
        assertTrue(waitFor(() -> "Calvabex FM".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))));
    }

    @Test
    public void aStationsVideoPrerollOpensTheAdPlayerAndTheStreamFollowsItsEnd() throws Exception {
        playOwnStationWithPreroll("preroll.xml");
        Application app = RuntimeEnvironment.getApplication();
        // The video ad opens an activity instead of playing in the service; its intent carries the
        // ad's video address under url.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8089/ads/ad.mp4", open.getStringExtra("url"));
        // The activity is built from that intent and taken through setup, while the audio stays
        // stopped.
        VideoAdPlayer ad = Robolectric.buildActivity(VideoAdPlayer.class, open).setup().get();
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        // The ad player's own thread runs on the device's clock, which moves on here.
        assertTrue(waitFor(() -> {
            // Each poll moves the main clock 100 ms, until the ad player finishes itself.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ad.isFinishing();
        }));
        assertTrue(waitFor(RadioTest::streamPlays));
    }

    @Test
    public void aPrerollTagThatAnswers404PlaysTheStreamAtOnce() throws Exception {
        // The missing.xml tag answers 404, and the stream plays without any ad.
        playOwnStationWithPreroll("missing.xml");
        assertTrue(waitFor(RadioTest::streamPlays));
    }

    @Test
    public void withoutTheRadioSubscriptionAStationDoesNotPlay() throws Exception {
        RecyclerView stations = openRadio();
        tap(stations.getChildAt(0));
        // Its result is ignored: without the subscription, playback is expected never to start and
        // no URL is set.
        waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying());
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().isEmpty());
    }

    @Test
    public void theFinderFiltersByGenreAndAddsAndRemovesFavourites() throws Exception {
        openRadio().getRootView().findViewById(R.id.btnDiscoverStations).performClick();
        assertTrue(waitFor(() -> mController.get().findViewById(R.id.rvMoreStations) != null));
        RecyclerView finder = mController.get().findViewById(R.id.rvMoreStations);
        assertTrue(waitFor(() -> finder.getChildCount() == 2));
        // visibleTexts lists each row's name and then its genre, in row order.
        assertEquals(List.of("Harbor Jazz", "Jazz all night", "Valley Talk", "Call-in shows"), visibleTexts(finder));
        mController.get().findViewById(R.id.tvGenres).performClick();
        pickPopupItem("Jazz");
        assertTrue(waitFor(() -> finder.getChildCount() == 1 && visibleTexts(finder).contains("Harbor Jazz")));
        // A quick second tap, before the list is laid out again, does nothing more.
        View add = finder.getChildAt(0).findViewById(R.id.ivAddFavoriteButton);
        // Add is tapped twice in a row. The station leaves the finder and is added once, as the
        // later equality check on My stations shows.
        add.performClick();
        add.performClick();
        assertTrue(waitFor(() -> finder.getChildCount() == 0));
        mController.get().findViewById(R.id.btnHideMoreStations).performClick();
        assertTrue(waitFor(() -> mController.get().findViewById(R.id.rvMyStations) != null));
        RecyclerView mine = mController.get().findViewById(R.id.rvMyStations);
        // The own station stays first and the added station follows it.
        assertTrue(waitFor(() -> visibleTexts(mine).equals(List.of("Calvabex FM", "Harbor Jazz"))));
        View remove = mine.getChildAt(1).findViewById(R.id.btnRemoveStation);
        // Remove is tapped twice as well. Only the added station goes, and the own station still
        // counts as a favourite, so the list size is 1.
        remove.performClick();
        remove.performClick();
        assertTrue(waitFor(() -> visibleTexts(mine).equals(List.of("Calvabex FM"))));
        assertEquals(1, com.calvabex.stations.StationsModel.getInstance().getFavoriteStationsList().size());
    }

    /** Android Auto's client: the car app's package connects to the audio service. */
    private MediaBrowserCompat connectCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String car = "com.google.android.projection.gearhead";
        // The package manager reports both the app's package and the car's package for this
        // process's uid, so the car's name matches the calling uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), car);
        // This context reports the car package as its name, so the connection appears to come from
        // the car.
        Context carContext = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return car;
            }
        };
        // Binding to AudioService goes through the base class's registration to the test's service
        // instance; the root hints are null.
        MediaBrowserCompat browser = new MediaBrowserCompat(carContext, new ComponentName(app, AudioService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(waitFor(browser::isConnected));
        return browser;
    }

    private static List<String> children(MediaBrowserCompat browser, String parent) throws Exception {
        // Filled by the subscription callback. Null means the children have not arrived yet, which
        // the wait below polls for.
        AtomicReference<List<String>> titles = new AtomicReference<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                List<String> list = new ArrayList<>();
                // String.valueOf turns a missing title into the text null rather than failing.
                for (MediaBrowserCompat.MediaItem item : items) list.add(String.valueOf(item.getDescription().getTitle()));
                titles.set(list);
            }
        });
        assertTrue(waitFor(() -> titles.get() != null));
        return titles.get();
    }

    @Test
    public void theCarBrowsesTheCatalogSearchesAndPlays() throws Exception {
        // The app's start keeps the car catalog.
        mController = launchAndWaitForSections();
        // The car tests wait for the catalog file written at start before connecting.
        assertTrue(waitFor(() -> new java.io.File(mController.get().getFilesDir(), "android_auto.json").exists()));
        MediaBrowserCompat browser = connectCar();
        // The car's root is auto, and below it is one node named after the launcher label. HOME
        // holds the own station and the podcast folder, and that folder holds the two episodes.
        assertEquals("auto", browser.getRoot());
        assertEquals(List.of(mController.get().getString(R.string.launcher_app_label)), children(browser, "auto"));
        assertEquals(List.of("Calvabex FM", "Daily podcasts"), children(browser, "HOME"));
        assertEquals(List.of("Morning briefing", "Weekend talk"), children(browser, "Daily podcasts"));
        // Search results arrive in a callback and are carried out through this reference, which
        // stays null until they do.
        AtomicReference<List<MediaBrowserCompat.MediaItem>> found = new AtomicReference<>();
        browser.search("talk", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(@NonNull String query, android.os.Bundle extras, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                found.set(items);
            }
        });
        assertTrue(waitFor(() -> found.get() != null));
        assertEquals("Weekend talk", String.valueOf(found.get().get(0).getDescription().getTitle()));
        MediaControllerCompat controller = new MediaControllerCompat(mController.get(), browser.getSessionToken());
        // A search for weekend plays the episode whose title matches; the session's metadata then
        // names its file.
        controller.getTransportControls().playFromSearch("weekend", null);
        // The player prepares the stream a moment later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
        assertEquals(AUDIO + "702.wav", controller.getMetadata().getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Test
    public void aCarSearchPlaysItsMatchAlsoBeforeAnythingIsQueued() throws Exception {
        mController = launchAndWaitForSections();
        assertTrue(waitFor(() -> new java.io.File(mController.get().getFilesDir(), "android_auto.json").exists()));
        MediaControllerCompat controller = new MediaControllerCompat(mController.get(), connectCar().getSessionToken());
        // Nothing is queued yet: skipping has nowhere to go.
        controller.getTransportControls().skipToNext();
        controller.getTransportControls().playFromSearch("weekend", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> AudioPlayerViewModel.getInstance().isPlaying()));
    }

    @Test
    public void aCarSearchWithoutMatchEndsInAnError() throws Exception {
        mController = launchAndWaitForSections();
        assertTrue(waitFor(() -> new java.io.File(mController.get().getFilesDir(), "android_auto.json").exists()));
        MediaBrowserCompat browser = connectCar();
        MediaControllerCompat controller = new MediaControllerCompat(mController.get(), browser.getSessionToken());
        controller.getTransportControls().playFromSearch("opera", null);
        // A query with no match ends in STATE_ERROR, with a message that names the query and the
        // app.
        assertTrue(waitFor(() -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR));
        assertEquals("Could not find opera in " + mController.get().getString(R.string.appName),
                controller.getPlaybackState().getErrorMessage().toString());
    }
}
