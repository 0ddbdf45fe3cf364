/*
 * Robolectric tests of the app's ads: the banner waterfall in the audio list and in AdUtils, the
 * full-page ad counted across stories, the foreground ad after a return from the background, the
 * sponsored article page and the video ad player's result broadcast. They use the launch and
 * waitFor helpers of AppTestBase, and StoriesTest.openStory() for story pages. Ad progress shows
 * up as child views of ad containers, as the latest dialog, and as the UserPrefs counters
 * getStoryViewCount() and getBgFgAdTime(). Several steps call waitFor with a condition that holds
 * at once, and its result is ignored.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.NativeAdProperties;
import com.calvabex.ads.nativo.NativeLandingPageActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Ads: the audio list's banner waterfall, the full-page ad between stories, the foreground ad, the sponsored article. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    @Test
    public void theAudioListShowsTheRemnantBannerWhenTheSoldUnitIsRefused() throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        // Loading a section starts a new activity. Handing that intent back to the same front
        // controller makes the front show section 70 instead of a second activity.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(70), front.get());
        front.newIntent(shadowOf(front.get()).getNextStartedActivity());
        RecyclerView list = front.get().findViewById(R.id.section_content);
        // The list is expected to reach exactly four items, the ad row included.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        // Scrolling makes the row at position 2 bind, so that its ad container gets filled.
        list.scrollToPosition(2);
        assertTrue(waitFor(() -> list.getLayoutManager().findViewByPosition(2) != null
                && ((ViewGroup) list.getLayoutManager().findViewByPosition(2).findViewById(R.id.adContainer)).getChildCount() > 0));
        ViewGroup container = list.getLayoutManager().findViewByPosition(2).findViewById(R.id.adContainer);
        // The unit of the remnant tier: the sold tier was refused, so the waterfall moved down a
        // tier.
        assertEquals("/6499/podcasts", ((AdView) container.getChildAt(0)).getAdUnitId());
    }

    @Test
    public void whenEveryTierIsRefusedNoBannerIsHandedOn() throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        // In this first call every tier should be refused, so no banner must reach the list.
        section.mBannerAdJson = "{\"dfp_code_sold\": \"sold\", \"dfp_code_remnant\": \"remnant\", \"fb_android_section_inline_pid\": \"fb\"}";
        List<Object> banners = new ArrayList<>();
        AdUtils.initBannerAdWaterFall(front.get(), section, banners::add, false);
        // The second call has only a remnant tier, so exactly one banner should arrive from it.
        section.mBannerAdJson = "{\"dfp_code_remnant\": \"/6499/remnant\"}";
        AdUtils.initBannerAdWaterFall(front.get(), section, banners::add, false);
        assertTrue(waitFor(() -> !banners.isEmpty()));
        // The result is ignored: this only gives a late second banner time to arrive before the
        // count is checked.
        waitFor(() -> banners.size() > 1);
        assertEquals(1, banners.size());
        assertEquals("/6499/remnant", ((AdView) banners.get(0)).getAdUnitId());
    }

    /** The full-page ad's placeholder on screen shows "Ad"; its close control takes it away. */
    private static void closeFullPageAd() {
        // The full-page ad is shown as a dialog, so the most recently shown dialog is taken to be
        // the ad.
        android.app.Dialog ad = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        View page = ad.getWindow().getDecorView();
        assertTrue(visibleTexts(page).contains("Ad"));
        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its visible text, and the first match is clicked.
        page.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void theFullPageAdShowsAtTheConfiguredStoryCount() throws Exception {
        StoryViewActivity story = StoriesTest.openStory(10, "City council meets");
        // The first story counts one view and loads the ad; the second shows it and starts again.
        assertEquals(1, UserPrefs.getStoryViewCount());
        ViewPager2 pager = story.findViewById(R.id.storyPager);
        // The pager moves one page forward with no animation, so the change happens at once.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        waitFor(() -> true);
        // The count drops back to 0 when the ad is shown, and that ad is then closed.
        assertEquals(0, UserPrefs.getStoryViewCount());
        closeFullPageAd();
        // The reader goes on reading.
        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        waitFor(() -> true);
        // The next story counts one view again, which shows the cycle started over after the ad.
        assertEquals(1, UserPrefs.getStoryViewCount());
    }

    @Test
    public void aStoryPageShowsItsSectionsBanner() throws Exception {
        StoryViewActivity story = StoriesTest.openStory(10, "City council meets");
        ViewGroup container = story.findViewById(R.id.adContainer);
        assertTrue(waitFor(() -> container.getChildCount() > 0));
        assertEquals("/6499/news_story", ((AdView) container.getChildAt(0)).getAdUnitId());
        // The container's visible text is the "Ad" label and nothing more.
        assertEquals(List.of("Ad"), visibleTexts(container));
    }

    @Test
    public void theForegroundAdShowsOnReturnFromTheBackgroundOncePerInterval() throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        // A screen of the app over the front and back again is no return to the app.
        front.pause().resume();
        waitFor(() -> true);
        front.pause().resume();
        assertEquals(0, UserPrefs.getBgFgAdTime());
        // The first return from the background loads the ad; the next one shows it.
        front.pause().stop();
        front.restart().resume();
        waitFor(() -> true);
        front.pause().stop();
        front.restart().resume();
        long shown = UserPrefs.getBgFgAdTime();
        // The ad time is set only when the ad is actually shown, and stays 0 before that.
        assertTrue(shown > 0);
        closeFullPageAd();
        waitFor(() -> true);
        front.pause().stop();
        front.restart().resume();
        // A third return within the interval must not show the ad again, so the stored time is
        // unchanged.
        assertEquals(shown, UserPrefs.getBgFgAdTime());
    }

    @Test
    public void theSponsoredArticlePageShowsTheArticleAndSharesItsLink() throws Exception {
        launchAndWaitForSections();
        // The page gets the section's feed, a campaign id, a container hash and the section label
        // as extras; the article address is built from the campaign id 501.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NativeLandingPageActivity.class)
                .putExtra(NativeLandingPageActivity.SP_SECTION_URL, "http://127.0.0.1:8089/sponsored.json")
                .putExtra(NativeLandingPageActivity.SP_CAMPAIGN_ID, 501)
                .putExtra(NativeLandingPageActivity.SP_CONTAINER_HASH, 7)
                .putExtra(NativeLandingPageActivity.MF_SECTION_LABEL, "News");
        NativeLandingPageActivity page = Robolectric.buildActivity(NativeLandingPageActivity.class, open).setup().get();
        // The title comes from the feed and arrives asynchronously, so the test polls for it.
        assertTrue(waitFor(() -> "Ten trails around the harbor".contentEquals(((TextView) page.findViewById(R.id.tvTitle)).getText())));
        String article = "http://127.0.0.1:8089/sponsored/501.html";
        assertEquals(article, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.share).performClick();
        // The share button starts a chooser, and the send intent the reader would pick from is
        // carried in its EXTRA_INTENT.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked, so a title placed before the link is
        // allowed.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(article));
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
        // A section's own settings can turn the app's sponsored content off.
        assertTrue(NativeAdProperties.getInstance().sectionOverride("{}").canShowNativoAds());
        assertFalse(NativeAdProperties.getInstance().sectionOverride("{\"nativo_show_ads\": \"0\"}").canShowNativoAds());
    }

    @Test
    public void aVideoAdThatCannotPlayReportsBackUnfinished() throws Exception {
        List<Intent> reports = new ArrayList<>();
        // The receiver is registered before the player starts, so the result broadcast cannot
        // arrive before anyone listens.
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                reports.add(intent);
            }
        }, new android.content.IntentFilter(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), com.calvabex.activity.VideoAdPlayer.class)
                .putExtra("url", "http://127.0.0.1:8089/ads/missing.mp4");
        com.calvabex.activity.VideoAdPlayer ad = Robolectric.buildActivity(com.calvabex.activity.VideoAdPlayer.class, open).setup().get();
        // The player's own thread runs on the device's clock, which moves on here.
        assertTrue(waitFor(() -> {
            // Each poll moves the main looper's clock forward by 100 ms and runs the tasks that
            // become due.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return !reports.isEmpty();
        }));
        // The extra defaults to true, so the check passes only when the player explicitly sent
        // false.
        assertTrue(!reports.get(0).getBooleanExtra("is_ad_finished", true));
        assertTrue(ad.isFinishing());
    }
}
