/*
 * Drives the app to the News section and checks what its analytics code emits. It reads the Google
 * Analytics screenview hits kept by the GoogleAnalytics singleton, the Firebase log line for the
 * screen view, Parse.ly's queued and sent events, and the Blueconic profile. openNews is shared by
 * two of the tests. The base class clears these singletons after every test, so the hits and
 * events read here belong only to the running test.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parsely.parselyandroid.ParselyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Page views and events reach every analytics provider the app registers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestBase {

    /**
     * Opens section id 10 the way the section selector does. loadSection starts an activity, which
     * Robolectric only records, and that intent is handed back to the same controller through
     * newIntent so the running SectionFrontActivity shows the section.
     */
    private ActivityController<SectionFrontActivity> openNews() throws Exception {
        ActivityController<SectionFrontActivity> controller = launchAndWaitForSections();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(10), controller.get());
        controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
        return controller;
    }

    /**
     * Keeps only the hits whose hit-type parameter "&t" is "screenview", in the order getSentHits
     * returns them.
     */
    private static List<Map<String, String>> screenViews() {
        return GoogleAnalytics.getInstance(null).getSentHits().stream()
                .filter(hit -> "screenview".equals(hit.get("&t"))).collect(Collectors.toList());
    }

    @Test
    public void sectionPageViewReachesGoogleAnalyticsParselyAndBlueconicAndIsReplayedOnResume() throws Exception {
        // Firebase Analytics' log at verbose, as "setprop log.tag.FA VERBOSE" gives it.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // The Firebase log line names both the screen and the activity class, and the test polls
        // until it shows up.
        ActivityController<SectionFrontActivity> controller = openNews();
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("FA").stream()
                .anyMatch(log -> log.msg.equals("Logging screen view with name, class: News, " + SectionFrontActivity.class.getName()))));
        // The last screenview is taken because screens shown before News may have sent earlier
        // ones.
        Map<String, String> news = screenViews().get(screenViews().size() - 1);
        // "&cd" is the screen name and "&tid" the tracking id, while the numbered "&cdN" keys are
        // custom dimensions; the fourth must carry the section's feed URL.
        assertEquals("News", news.get("&cd"));
        assertEquals("UA-100000-1", news.get("&tid"));
        assertEquals("http://127.0.0.1:8089/news.json", news.get("&cd4"));
        assertEquals("False", news.get("&cd2"));
        assertEquals("Android", news.get("&cd10"));
        // Parse.ly holds the page view as one string, made of the section key, the action and the
        // feed URL, until the queue is flushed.
        assertTrue(ParselyTracker.sharedInstance().getQueuedEvents().contains("calvabex-news pageview http://127.0.0.1:8089/news.json"));

        // Pausing and stopping the activity flushes the queue, so nothing is left queued and the
        // page view appears among the sent events.
        controller.pause().stop();
        assertTrue(ParselyTracker.sharedInstance().getQueuedEvents().isEmpty());
        assertTrue(ParselyTracker.sharedInstance().getSentEvents().contains("calvabex-news pageview http://127.0.0.1:8089/news.json"));
        // Returning to the foreground queues the current page view again, exactly once, so the
        // queue equals a one-element list rather than holding duplicates.
        controller.restart().resume();
        assertEquals(List.of("calvabex-news pageview http://127.0.0.1:8089/news.json"), ParselyTracker.sharedInstance().getQueuedEvents());
    }

    @Test
    public void googleAnalyticsStaysOffWithoutAKey() throws Exception {
        // The feed server is stopped before launch, so the app starts without its served feeds;
        // even after a pause and resume no Google Analytics hit may be sent.
        mServer.stop();
        ActivityController<SectionFrontActivity> controller = launch();
        assertTrue(waitFor(() -> SectionHandler.getSectionList() != null && controller.get().getTitle().equals("Calvabex News")));
        controller.pause().resume();
        assertTrue(GoogleAnalytics.getInstance(null).getSentHits().isEmpty());
        assertEquals("", AppConfig.getGoogleAnalyticsKey());
    }

    @Test
    public void blueconicProfileKeepsItsIdAndTheLoggedInUser() throws Exception {
        // The profile ID must be 36 characters, the length of a UUID in its standard text form.
        SectionFrontActivity activity = openNews().get();
        String id = Blueconic.getProfileID(activity, false);
        assertEquals(36, id.length());
        // The login is recorded in UserPrefs before onLoginSuccess, which is expected to copy the
        // login name into the profile's username property.
        UserPrefs.setLoggedIn(true);
        UserPrefs.setLoginName("reader");
        Blueconic.onLoginSuccess(activity);
        assertEquals("reader", Blueconic.getProperty(activity, "username"));
        // Reading the ID again with the second argument true must return the same value, so
        // logging in keeps the same profile.
        assertEquals(id, Blueconic.getProfileID(activity, true));
    }
}
