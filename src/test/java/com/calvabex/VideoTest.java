/*
 * Covers video stories from section 60: opening one of its two items, the free video with its
 * preroll in VideoPlayerActivity, the monthly paymeter, a malformed paymeter config, and the
 * subscription check's observers. openVideo builds the story activity one lifecycle step at a
 * time, so showsOnTheDisplay can change the context between create and start. tapPlay clicks the
 * play control and drains the main looper. nextPlayer then takes the next started intent and
 * returns it only when it targets VideoPlayerActivity, otherwise null.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Video pages: the subscription gate, the paymeter and the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTestBase {

    private StoryViewActivity openVideo(int index) throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(60), front.get());
        front.newIntent(shadowOf(front.get()).getNextStartedActivity());
        RecyclerView list = front.get().findViewById(R.id.section_content);
        // Both the adapter count and the attached child count must be 2, so getChildAt(index)
        // below returns a laid-out row.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2));
        list.getChildAt(index).performClick();
        // Only create runs here. The context is changed before start and the later steps run.
        ActivityController<StoryViewActivity> controller = Robolectric.buildActivity(StoryViewActivity.class,
                shadowOf(front.get()).getNextStartedActivity()).create();
        showsOnTheDisplay(controller.get());
        StoryViewActivity story = controller.start().postCreate(null).resume().visible().get();
        waitFor(() -> true);
        return story;
    }

    /** An activity's context is tied to its display, as Android makes it (the host's part). */
    private static void showsOnTheDisplay(android.app.Activity activity) throws Exception {
        // Reflection writes mContextType on the activity's base context, which is a ContextImpl.
        java.lang.reflect.Field type = Class.forName("android.app.ContextImpl").getDeclaredField("mContextType");
        type.setAccessible(true);
        type.setInt(activity.getBaseContext(), 2);
    }

    private static void tapPlay(StoryViewActivity story) {
        story.findViewById(R.id.playVideo).performClick();
        // Drains the main looper once, so what the click posted, such as a dialog or a started
        // activity, is done before the checks.
        waitFor0();
    }

    private static void waitFor0() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static Intent nextPlayer(StoryViewActivity story) {
        // getNextStartedActivity consumes the intent. An intent for another activity is dropped,
        // and nextPlayer then returns null.
        Intent next = shadowOf(story).getNextStartedActivity();
        return next != null && VideoPlayerActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    @Test
    public void freeVideoPlaysFullScreenWithTheSectionsPreroll() throws Exception {
        StoryViewActivity story = openVideo(0);
        assertEquals("Harbor tour", ((TextView) story.findViewById(R.id.title)).getText().toString());
        assertEquals("Watch harbor tour", ((TextView) story.findViewById(R.id.description)).getText().toString());
        tapPlay(story);
        Intent player = nextPlayer(story);
        // The player receives the video address as videoUrl and the section's preroll tag as
        // adTagUrl.
        assertEquals("http://127.0.0.1:8089/video/601.mp4", player.getStringExtra("videoUrl"));
        assertEquals("http://127.0.0.1:8089/ads/preroll.xml", player.getStringExtra("adTagUrl"));
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        assertEquals("Harbor tour", screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.btnMute));
        // No Play services here: no Cast button, the video plays on the device, the tag's ad first.
        assertEquals(View.GONE, screen.findViewById(R.id.castButton).getVisibility());
        com.google.android.exoplayer2.Player exo = ((com.google.android.exoplayer2.ui.PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
        // The player must first report an ad playing. Then, after repeated 100 ms advances of the
        // main looper, it must leave the ad with a content position above zero.
        assertTrue(waitFor(exo::isPlayingAd));
        assertTrue(waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return !exo.isPlayingAd() && exo.getContentPosition() > 0;
        }));
    }

    @Test
    public void paymeterCountsFreeViewsPerMonthAndStopsAtTheLimit() throws Exception {
        // The stored month is set to the current one, so the views below are counted within this
        // month.
        UserPrefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
        StoryViewActivity story = openVideo(1);

        // First view: the one-free-video message; the view is counted and plays when it is closed.
        tapPlay(story);
        // The count goes 1, 2, 3, with a message on the first and third views. The fourth tap
        // finds the limit and shows only the message.
        DialogFragment meter = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG);
        assertEquals("You have one free video this month",
                ((TextView) meter.requireView().findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("Log in now", ((TextView) meter.requireView().findViewById(R.id.btnLogin)).getText().toString());
        // Closing the message lets the already counted view play.
        meter.requireView().findViewById(R.id.btnClose).performClick();
        waitFor0();
        assertNotNull(nextPlayer(story));
        assertEquals(1, UserPrefs.getFreeStoryViewedCount());

        // Between milestones: counted and played without a message.
        tapPlay(story);
        assertNotNull(nextPlayer(story));
        assertEquals(2, UserPrefs.getFreeStoryViewedCount());

        // The last free view: its message, then counted and played.
        tapPlay(story);
        meter = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG);
        meter.requireView().findViewById(R.id.btnClose).performClick();
        waitFor0();
        assertNotNull(nextPlayer(story));
        assertEquals(3, UserPrefs.getFreeStoryViewedCount());

        // At the limit: the message only.
        tapPlay(story);
        meter = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG);
        assertEquals("No free videos left", ((TextView) meter.requireView().findViewById(R.id.tvMessage)).getText().toString());
        // At the limit, the login button opens the login dialog and no player is started.
        meter.requireView().findViewById(R.id.btnLogin).performClick();
        waitFor0();
        assertNull(nextPlayer(story));
        assertNotNull(story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT"));
    }

    @Test
    public void malformedPaymeterConfigSendsToTheLogin() throws Exception {
        StoryViewActivity story = openVideo(1);
        // The config is replaced by one whose paymeter_config is a string holding no meter
        // settings.
        AppConfig.readFromJson(new JSONObject().put("login_type", "whiz").put("login_url", "https://127.0.0.1:8443/login")
                .put("paymeter_config", "{\"paymeter_config\":\"none\"}"));
        java.lang.reflect.Field model = com.calvabex.model.PaymeterModel.class.getDeclaredField("paymeterModel");
        model.setAccessible(true);
        // The static paymeterModel is cleared so the next tap cannot reuse the model built from
        // the earlier config.
        model.set(null, null);
        // With this config the tap leads straight to the login dialog, with neither the meter nor
        // the player.
        tapPlay(story);
        assertNull(nextPlayer(story));
        assertNull(story.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG));
        assertNotNull(story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT"));
    }

    @Test
    public void stationSubscriptionCheckAnswersObserversAfterReturning() throws Exception {
        StoryViewActivity story = openVideo(0);
        List<Object> answers = new ArrayList<>();
        // validateSubscription returns an observable whose observers get the answer later, not
        // during the call, so answers stays empty until the looper drains.
        SubscriptionManager.getInstance().validateSubscription(story, SectionHandler.getSection(60))
                .addObserver((o, arg) -> answers.add(arg));
        assertTrue(answers.isEmpty());
        waitFor0();
        // Section 60's check answers false.
        assertEquals(List.of(false), answers);
        SubscriptionManager.getInstance().validateSubscription(story, SectionHandler.getSection(10))
                .addObserver((o, arg) -> answers.add(arg));
        waitFor0();
        // Section 10's check answers true, appended after the first answer.
        assertEquals(List.of(false, true), answers);
    }
}
