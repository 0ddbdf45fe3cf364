/*
 * Shared fixture for the Robolectric tests. Before each test it starts an HTTP feed server and an
 * HTTPS login server on fixed local ports, makes HttpsURLConnection trust the login server's
 * certificate, and registers the services the app binds to. After each test it empties the app's
 * static state and stops both servers. Subclasses launch the app with launch or
 * launchAndWaitForSections, poll the UI with waitFor, which idles the main looper between checks,
 * and read screens through visibleTexts. The servers are fields so that a test can stop one
 * mid-test to make requests fail.
 */
package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.RuntimeEnvironment;

import com.calvabex.stub.FeedServer;
import com.calvabex.stub.LoginServer;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the stand-in feed server with the sample feeds and launches the app as Android does:
 * the Application, then the manifest's launcher activity.
 */
public abstract class AppTestBase {
    /** Process-wide state of the app, which Robolectric keeps from one test to the next. */
    private static final String[][] STATICS = {
            {"com.calvabex.database.Database", "mDatabase"}, {"com.calvabex.utils.SectionHandler", "mSectionList"},
            {"com.calvabex.utils.AppConfig", "mConfig"}, {"com.calvabex.model.SectionContentModel2", "sectionContentModel"},
            {"com.calvabex.model.SectionContentModel", "mInstance"},
            {"com.calvabex.analytics.AnalyticsManager", "analyticsProviders"},
            {"com.calvabex.analytics.AnalyticsManager", "pageViewStack"},
            {"com.calvabex.analytics.WhizGoogleAnalytics", "mTracker"},
            {"com.calvabex.analytics.WhizGoogleAnalytics", "mTracker2"},
            {"com.calvabex.analytics.BlueconicManager", "mInstance"},
            {"com.google.android.gms.analytics.GoogleAnalytics", "sInstance"},
            {"com.parsely.parselyandroid.ParselyTracker", "sInstance"},
            {"com.calvabex.timeline.TimeLineHelper", "timelineNewsSection"},
            {"com.calvabex.model.PaymeterModel", "paymeterModel"},
            {"com.calvabex.weather.WeatherModel", "mInstance"},
            {"com.calvabex.appwidget.WeatherWidgetProvider", "weatherInfo"},
            {"com.calvabex.database.AudioDownloadsTable", "sInstance"},
            {"com.calvabex.audiodownloads.AudioDownloadsModel", "sInstance"},
            {"com.calvabex.database.StationsTable", "singleTonStationsTable"},
            {"com.calvabex.stations.StationsModel", "sInstance"},
            {"com.calvabex.audio.contentcatalogs.AudioLibrary", "audioLibrary"},
            {"com.calvabex.audio.AudioPlayerViewModel", "audioPlayerViewModel"},
            {"com.calvabex.audio.AndroidAutoDataManager", "androidAutoDataManager"},
            {"com.calvabex.audio.AndroidAutoDataManager", "mainAudioData"},
            {"com.calvabex.exoplayer.ExoPlayerUtils", "sDownloadManager"},
            {"com.calvabex.myhome_section.MyHomeSectionModel", "myHomeSectionHelper"},
            {"com.calvabex.model.AlertTableModel", "mInstance"},
            {"com.calvabex.ads.AdUtils", "interstitialAds"}, {"com.calvabex.ads.ForegroundAd", "foregroundAd"},
            {"com.calvabex.ads.ForegroundAd", "ad_unit_id"},
            {"com.calvabex.activity.MFFragmentActivity", "sStartedScreens"},
            {"com.calvabex.activity.MFFragmentActivity", "sInBackground"},
            {"com.calvabex.utils.Utils", "sCustomTabs"},
            {"com.calvabex.exoplayer.ExoPlayerUtils", "sDownloadNotificationHelper"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
            {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"}};
    /**
     * This one PKCS12 file is handed to the login server and is also loaded as the client's trust
     * store, so both ends use the same certificate and password.
     */
    private static final File KEY_STORE = new File("src/test/resources/stub-server.p12");
    private static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();
    /**
     * Recreated in every startServer; a test may stop it early, and stopServer only checks it for
     * null before stopping it.
     */
    protected FeedServer mServer;
    protected LoginServer mLoginServer;

    @Before
    public void startServer() throws Exception {
        // Serves the files of the feeds folder, which hold the section list and the section feeds
        // the tests expect.
        mServer = new FeedServer(new File("src/test/resources/feeds"), 8089);
        // Goes through startLoginServer so that a test can later restart the server with a
        // different users file.
        startLoginServer(new File("src/test/resources/feeds/users.json"));
        // Must run before the app opens any HTTPS connection, because it replaces the default
        // socket factory used by every HttpsURLConnection created afterwards.
        trustStubServers();
        // The app's measurement service binds in its own process, as Android does.
        android.app.Service measurement = Robolectric.buildService(com.google.android.gms.measurement.AppMeasurementService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), com.google.android.gms.measurement.AppMeasurementService.class),
                measurement.onBind(new Intent("com.google.android.gms.measurement.START")));
        // The device's browser offers Custom Tabs.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome"),
                new ComponentName("com.android.chrome", "Browser"), new Browser().onBind(null));
    }

    /** The browser's Custom Tabs service, as far as the app asks it. */
    private static class Browser extends CustomTabsService {
        /**
         * Warmup, session creation and prefetch report success so the app proceeds as with a
         * working browser; the other calls decline or return nothing.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(@NonNull CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(@NonNull CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(@NonNull String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(@NonNull CustomTabsSessionToken session, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(@NonNull CustomTabsSessionToken session, @NonNull Uri origin) { return false; }
        @Override protected int postMessage(@NonNull CustomTabsSessionToken session, @NonNull String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(@NonNull CustomTabsSessionToken session, int relation, @NonNull Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(@NonNull CustomTabsSessionToken session, @NonNull Uri uri, int purpose, Bundle extras) { return false; }
    }

    /**
     * Stops any running login server before building the next one, so two servers never contend
     * for port 8443 when a test swaps the users file.
     */
    protected void startLoginServer(File users) throws Exception {
        if (mLoginServer != null) {
            mLoginServer.stop();
        }
        mLoginServer = new LoginServer(users, KEY_STORE, KEY_STORE_PASSWORD, 8443);
    }

    /** The device trusts the stand-in servers' certificate, as a device with its CA installed. */
    private static void trustStubServers() throws Exception {
        // Loads the keystore a second time, now as trust material; the resulting trust managers
        // accept only certificates anchored in this store.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, KEY_STORE_PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The default factory is process-wide and applies to connections created afterwards; each
        // test sets it again in startServer.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @After
    public void stopServer() throws Exception {
        // Static state is reset first, then each server is stopped if the test created it; a
        // server the test already stopped is stopped again here.
        resetAppState();
        if (mServer != null) {
            mServer.stop();
        }
        if (mLoginServer != null) {
            mLoginServer.stop();
        }
    }

    /** Clears it after each test, so that the next test's app starts as a new process would. */
    private static void resetAppState() throws Exception {
        // Each entry names a class and a static field. Class.forName also initializes a class that
        // no test has touched yet, and a missing class or field throws and fails the teardown.
        for (String[] s : STATICS) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            // Values that hold resources are closed before they are dropped, so the files or
            // connections they own are released.
            if (value instanceof java.io.Closeable) {
                ((java.io.Closeable) value).close();
            }
            // A final field can't be reassigned, so final maps, collections and arrays are emptied
            // in place instead. A non-final container falls through to the branches below and is
            // replaced.
            if (value instanceof java.util.Map && Modifier.isFinal(field.getModifiers())) {
                ((java.util.Map<?, ?>) value).clear();
            } else if (value instanceof java.util.Collection && Modifier.isFinal(field.getModifiers())) {
                ((java.util.Collection<?>) value).clear();
            } else if (value instanceof Object[] && Modifier.isFinal(field.getModifiers())) {
                java.util.Arrays.fill((Object[]) value, null);
            } else if (field.getType().isPrimitive()) {
                // Boolean fields are set to false and other primitive fields to the boxed value 0.
                field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0);
            } else {
                field.set(null, null);
            }
        }
        // Firebase keeps its own registry of initialized apps; clearing it lets the next test's
        // Application initialize Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch() throws Exception {
        // Asks the package manager for the launcher intent, as the home screen would. setup then
        // runs create, start, post-create, resume and visible on the activity named by that
        // intent.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Launches the app and waits until its home page shows the sample sections. */
    protected static <T extends Activity> ActivityController<T> launchAndWaitForSections() throws Exception {
        ActivityController<T> controller = launch();
        // The decor view is the root of the whole window, so the search covers the texts of every
        // fragment and toolbar.
        View screen = controller.get().getWindow().getDecorView();
        // Markets is one of the section names in the feed, so seeing it means the section list was
        // downloaded and rendered. On a timeout the error lists the texts the screen held instead.
        if (!waitFor(() -> visibleTexts(screen).contains("Markets"))) {
            throw new AssertionError("No sections: " + visibleTexts(screen));
        }
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit. idleMainLooper runs work posted to the main
        // thread, and the sleep gives background threads such as network calls time to finish. A
        // condition that is already true still costs one idle, which some callers rely on.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there. Empty texts
        // are skipped, and the depth-first pre-order walk yields the texts in layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
