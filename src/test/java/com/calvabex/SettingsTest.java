/*
 * Exercises the section front's menu screens and its start-up prompts: push consent, the About
 * page, text size, notification topics, the privacy screen and the review request. Each test first
 * calls start, which launches the activity, waits for sections and keeps it in mActivity. menu
 * sends a fake menu item to onOptionsItemSelected and then drains the main looper, so fragments
 * and dialogs are attached before they are looked up by tag. Offline and online paths are produced
 * by changing network state through Robolectric's ConnectivityManager shadow.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.UserPrefs;
import com.facebook.ads.AdSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The settings screens of the section front's menu and the prompts at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Set by start and read by every helper, so each test must call start before menu or
     * answerPushConsent.
     */
    private SectionFrontActivity mActivity;

    private SectionFrontActivity start() throws Exception {
        mActivity = AppTestBase.<SectionFrontActivity>launchAndWaitForSections().get();
        return mActivity;
    }

    private void menu(int itemId) {
        // The RoboMenuItem carries only the id, and the activity handles it as if the user had
        // picked that item.
        mActivity.onOptionsItemSelected(new RoboMenuItem(itemId));
        waitForMainLooper();
    }

    private static void waitForMainLooper() {
        // Runs the tasks already due on the main looper, such as pending fragment transactions.
        // Tasks posted with a later delay stay queued.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private void answerPushConsent(int button) {
        // The consent dialog is found by the tag it is shown with. If the prompt was never shown,
        // the assertion below fails with a clear message instead of a null pointer.
        DialogFragment consent = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("PUSH_CONSENT");
        assertNotNull(consent);
        // requireDialog throws when the fragment has no dialog, so the prompt must have been shown
        // before this click.
        consent.requireDialog().findViewById(button).performClick();
        waitForMainLooper();
    }

    @Test
    public void pushConsentAtFirstStartTurnsPushOnOrOff() throws Exception {
        start();
        DialogFragment consent = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("PUSH_CONSENT");
        assertEquals("Calvabex News would like to send you notifications about breaking news.",
                ((TextView) consent.requireDialog().findViewById(R.id.tvMessage)).getText().toString());
        answerPushConsent(R.id.btnCancel);
        assertTrue(WhizFCMInterface.isPushChoiceMade(mActivity));
        assertFalse(WhizFCMInterface.isPushEnabled(mActivity));
        assertTrue(WhizFCMInterface.isSoundEnabled(mActivity));
    }

    @Test
    public void aboutPageShowsTheConfiguredHtmlAndBackClosesIt() throws Exception {
        start();
        menu(R.id.action_about);
        AboutFragment about = (AboutFragment) mActivity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        assertEquals("Calvabex Daily", ((TextView) about.requireView().findViewById(R.id.pubName)).getText().toString());
        WebView text = about.requireView().findViewById(R.id.aboutText);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the page's
        // HTML can be read without rendering it.
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Calvabex Daily</b>"));
        assertTrue(html, html.contains("href=\"tel:5550100\""));

        // Back must remove the About fragment, leaving no fragment under its tag.
        mActivity.onBackPressed();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG));
    }

    @Test
    public void textSizeStepsAreStoredAndApplied() throws Exception {
        start();
        // About is opened first so its WebView exists when the text zoom is checked at the end.
        menu(R.id.action_about);
        menu(R.id.action_font_size);
        DialogFragment font = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_DIALOG_FRAGMENT");
        SeekBar seekBar = font.requireView().findViewById(R.id.seekBar);
        // Progress 1 matches a stored size of 100. Moving to progress 3 must give 140, a rise of
        // 40 over two steps.
        assertEquals(1, seekBar.getProgress());
        assertEquals(100, UserPrefs.getFontSize());
        seekBar.setProgress(3);
        // The listener is called directly with fromUser set to true, as a drag by the user would
        // report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        assertEquals(140, UserPrefs.getFontSize());
        WebView aboutText = mActivity.findViewById(R.id.aboutText);
        // The new size must also reach the open About page, as its WebView's text zoom.
        assertEquals(140, aboutText.getSettings().getTextZoom());
    }

    @Test
    public void notificationTopicsComeFromThePushConfigAndAreSavedOnlyOnline() throws Exception {
        start();
        // Accepting the consent turns push on. The notification screen's checkbox is then expected
        // to show that.
        answerPushConsent(R.id.btnAccept);
        assertTrue(WhizFCMInterface.isPushEnabled(mActivity));
        menu(R.id.action_notifications);
        View screen = mActivity.findViewById(R.id.viewSwitcher);
        assertTrue(((CheckBox) screen.findViewById(R.id.chkReceiveNotifications)).isChecked());
        screen.findViewById(R.id.topicSettings).performClick();
        RecyclerView topics = screen.findViewById(R.id.notificationMenu);
        // Measuring and laying out the list by hand creates its view holders. Without this,
        // findViewHolderForAdapterPosition below would find none.
        topics.measure(0, 0);
        topics.layout(0, 0, 480, 800);
        assertEquals(2, topics.getAdapter().getItemCount());
        // Position 1 is the second of the two topics from the push config. It starts unchecked and
        // is ticked here.
        CheckBox sports = topics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.notificationMenuItemCheck);
        assertFalse(sports.isChecked());
        sports.setChecked(true);

        // Back with unsaved topic changes only shows a reminder toast. The screen stays open, so
        // its own back button is used next.
        mActivity.onBackPressed();
        assertEquals("Please save your topic preferences!", ShadowToast.getTextOfLatestToast());
        // With no active network the app sees no connection. Saving is refused with a toast, and
        // no topic preferences are stored.
        shadowOf(mActivity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.back).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You seem to be offline"));
        assertNull(UserPrefs.getNotificationTopicsUserPrefs());

        // A default-network flag and a connected Wi-Fi NetworkInfo are both set so the app's
        // connectivity check reports online.
        shadowOf(mActivity.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(true);
        shadowOf(mActivity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.back).performClick();
        assertTrue(FCMTopicManager.getPushTopicList().get(1).userSelected);
        // The topic preferences were null while offline and now have length 2.
        assertEquals(2, UserPrefs.getNotificationTopicsUserPrefs().length());

        // A new config drops Breaking News and adds Weather: the list follows, with the choice kept.
        org.json.JSONObject config = new org.json.JSONObject(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("app_config", "{}"));
        // Only name, tag and default are given for each topic. Sports keeps the user's earlier
        // selection despite its default of 0, while the new Weather topic takes its default of 1,
        // so both end up selected.
        config.put("push_notification_config", new org.json.JSONObject("{\"tags\": [{\"name\": \"Sports\", \"tag\": \"sports\", \"default\": \"0\"},"
                + " {\"name\": \"Weather\", \"tag\": \"weather\", \"default\": \"1\"}]}"));
        // Applying the new config rebuilds the saved topic list in the new config's order: sports,
        // then weather.
        com.calvabex.utils.AppConfig.readFromJson(config);
        java.util.List<FCMTopicManager.Topic> saved = FCMTopicManager.getPushTopicList();
        assertEquals(java.util.List.of("sports", "weather"), saved.stream().map(t -> t.topicName).collect(java.util.stream.Collectors.toList()));
        assertTrue(saved.get(0).userSelected && saved.get(1).userSelected);
    }

    @Test
    public void privacyDoNotSellAndDeleteMyDataReachTheCcpaEndpoint() throws Exception {
        start();
        menu(R.id.action_privacy);
        SwitchCompat doNotSell = mActivity.findViewById(R.id.dontSellMyInfoSwitch);
        // Turning the switch on must write three signals: cdns as the string true, gad_rdp as 1,
        // and the AdSettings data processing options.
        assertFalse(doNotSell.isChecked());
        doNotSell.setChecked(true);
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("cdns", ""));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("gad_rdp", 0));
        assertEquals("LDU 1 1000", AdSettings.getDataProcessingOptions());

        // The device's network is a validated one, as WorkManager's network constraint asks.
        ConnectivityManager cm = mActivity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the current active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        // Delete starts a mail chooser and a POST to the ccpa endpoint. Both happen after the
        // click, so each is polled for below.
        mActivity.findViewById(R.id.deleteData).performClick();
        // peek leaves the intent queued, so the next line can still take it.
        assertTrue(waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Delete My Data: Calvabex News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each received post is recorded as a string beginning with its path, so the ccpa request
        // is found by that prefix and its body is then searched for the app name and a CAU key.
        assertTrue(waitFor(() -> mServer.getReceivedPosts().stream().anyMatch(p -> p.startsWith("/ccpa "))));
        String data = mServer.getReceivedPosts().stream().filter(p -> p.startsWith("/ccpa ")).findFirst().get();
        assertTrue(data, data.contains("\"App Name\":\"Calvabex News\"") && data.contains("\"CAU\":"));
    }

    @Test
    public void theFirstLinkOpensInACustomTab() throws Exception {
        start();
        menu(R.id.action_privacy);
        // The privacy policy link must open as an ACTION_VIEW intent for the page. It must carry
        // the custom tabs session extra that CustomTabsIntent adds.
        mActivity.findViewById(R.id.ccpaPrivacyPolicy).performClick();
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8089/privacy.html", browser.getDataString());
        assertTrue(browser.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void laterStartsCheckAppLinksThenRequestAReviewThatPlayCannotShowHere() throws Exception {
        // Presetting push and the start counters before launch makes this a later start, so the
        // consent prompt must not appear.
        WhizFCMInterface.setPushEnabled(org.robolectric.RuntimeEnvironment.getApplication(), true);
        UserPrefs.setAppStartCount(20);
        UserPrefs.setDaysTimeStamp(1);
        start();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("PUSH_CONSENT"));
        // No app-link host is left unverified here, so the review is requested instead.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("DOMAIN_VERIFICATION"));
        // Advancing the main looper by 600 ms lets work posted with a delay at start run. The
        // following waitFor drains whatever that work posted in turn.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> true);
        // Without the Play Store the review flow fails, so its window starts again only after a review.
        assertEquals(20, UserPrefs.getAppStartCount());
        assertEquals(1, UserPrefs.getDaysTimeStamp());
    }
}
