/*
 * Tests the story screen reached from a section list: text and byline, the media pager of images
 * and videos, inline and full-screen playback, the auto-play prompt, the login gate, the popup
 * menu, the merged timeline and sharing. openStory walks the whole path. It launches the front,
 * loads the section, feeds the started intent back into the front, waits for the title, clicks
 * that row, and builds a StoryViewActivity from the intent the click started. mediaPager and
 * mediaPage reach into ViewPager2's inner RecyclerView to get the current story's media pager and
 * a single media page.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.popupmenu.PopupMenu;
import com.calvabex.popupmenu.PopupMenuItem;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

/** Stories opened from a section's list: text, media pages, inline video, locked content. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest extends AppTestBase {

    /** Opens the section, taps the story's row and starts the story screen it asked for. */
    static StoryViewActivity openStory(long sectionId, String title) throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(sectionId), front.get());
        // The loaded section is started as a new front intent, which is handed straight back to
        // the same front.
        front.newIntent(shadowOf(front.get()).getNextStartedActivity());
        assertTrue(waitFor(() -> visibleTexts(front.get().getWindow().getDecorView()).contains(title)));
        RecyclerView list = front.get().findViewById(R.id.section_content);
        // Only rows currently attached as children are searched, so the title's row must be on
        // screen. Every row whose texts include the title is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (visibleTexts(row).contains(title)) {
                row.performClick();
            }
        }
        // If no row matched, nothing was started, the intent is null and the next line throws.
        Intent story = shadowOf(front.get()).getNextStartedActivity();
        assertEquals(StoryViewActivity.class.getName(), story.getComponent().getClassName());
        // setup runs create, start, resume and visible in order. waitFor then drains the work
        // those steps posted.
        StoryViewActivity activity = Robolectric.buildActivity(StoryViewActivity.class, story).setup().get();
        waitFor(() -> true);
        return activity;
    }

    private static ViewPager2 mediaPager(StoryViewActivity activity) {
        ViewPager2 stories = activity.findViewById(R.id.storyPager);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, which is how the current
        // story's view holder is reached here.
        RecyclerView pages = (RecyclerView) stories.getChildAt(0);
        // The holder is null if the current page has not been laid out, so the story pager must
        // have settled first.
        return pages.findViewHolderForAdapterPosition(stories.getCurrentItem()).itemView.findViewById(R.id.mediaPager);
    }

    private static View mediaPage(ViewPager2 pager, int index) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Returns null's itemView, and so throws, for a page that is not laid out. Callers switch
        // pages and drain the looper first.
        return pages.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void storyShowsItsTextAndAnImageTapOpensTheMediaViewer() throws Exception {
        StoryViewActivity story = openStory(10, "New bridge opens");
        assertEquals("New bridge opens", story.getTitle().toString());
        // The byline is expected as author, a middle dot, then the date and time.
        assertTrue(visibleTexts(story.getWindow().getDecorView()).contains("Staff · 2026-12-12 08:00"));
        ViewPager2 media = mediaPager(story);
        // Two media pages: page 0 is tapped as an image here, and page 1 is used as the video in
        // the next test.
        assertEquals(2, media.getAdapter().getItemCount());

        mediaPage(media, 0).findViewById(R.id.featureImage).performClick();
        Intent viewer = shadowOf(story).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The media viewer receives the story title in the storyTitle extra and shows the first
        // item's caption.
        assertEquals("New bridge opens", viewer.getStringExtra("storyTitle"));
        MediaViewerActivity gallery = Robolectric.buildActivity(MediaViewerActivity.class, viewer).setup().get();
        waitFor(() -> true);
        assertEquals("The new bridge", ((TextView) gallery.findViewById(R.id.caption)).getText().toString());
    }

    @Test
    public void videoPagePlaysInlineAndGoesFullScreen() throws Exception {
        // Marking the auto-play hint as already shown keeps its prompt out of this test.
        UserPrefs.setAutoPlayHintShown(true);
        StoryViewActivity story = openStory(10, "New bridge opens");
        ViewPager2 media = mediaPager(story);
        // Passing false makes the page switch immediate, so one drain is enough before page 1 is
        // read.
        media.setCurrentItem(1, false);
        waitFor(() -> true);
        View page = mediaPage(media, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.playIcon).getVisibility());
        page.findViewById(R.id.featureImage).performClick();
        waitFor(() -> true);
        // Finding the full-screen toggle inside the page shows that the player view was added
        // there by the tap.
        View player = page.findViewById(R.id.exo_fullscreen_toggle);
        assertNotNull(player);
        // While the video plays inline, the pager's parent is raised above the page with a
        // positive elevation.
        assertTrue(((View) media.getParent()).getElevation() > 0);

        player.performClick();
        assertEquals(View.VISIBLE, story.findViewById(R.id.fullScreenContainer).getVisibility());
        story.onBackPressed();
        // Back leaves full screen, and the player stays inline in the page.
        assertEquals(View.GONE, story.findViewById(R.id.fullScreenContainer).getVisibility());
        assertNotNull(page.findViewById(R.id.exo_fullscreen_toggle));
    }

    @Test
    public void autoPlayIsOfferedOnceOnWifi() throws Exception {
        ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is given Wi-Fi transport before the story opens.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        StoryViewActivity story = openStory(10, "New bridge opens");
        mediaPager(story).setCurrentItem(1, false);
        waitFor(() -> true);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // The hint is already marked as shown while the prompt is up, before any answer.
        assertTrue(UserPrefs.isAutoPlayHintShown());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor allows the setting to be written some time after the click.
        assertTrue(waitFor(UserPrefs::isAutoPlayEnabled));
    }

    @Test
    public void lockedStoryAsksToLogInAndStaysLocked() throws Exception {
        // The first media item of this story in section 20 is locked.
        StoryViewActivity story = openStory(20, "Coach signs on");
        mediaPage(mediaPager(story), 0).findViewById(R.id.featureImage).performClick();
        AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in or subscribe to see this.",
                ((TextView) locked.findViewById(android.R.id.message)).getText().toString());
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") != null));
        // The login dialog fragment appears and no activity is started, so the media stays locked.
        assertNull(shadowOf(story).getNextStartedActivity());
    }

    @Test
    public void videoWithoutAnAddressShowsAsAnImage() throws Exception {
        StoryViewActivity story = openStory(10, "Rain expected");
        View page = mediaPage(mediaPager(story), 0);
        // This story's video item has no address, so no play icon is shown and a tap opens the
        // media viewer as for an image.
        assertEquals(View.GONE, page.findViewById(R.id.playIcon).getVisibility());
        page.findViewById(R.id.featureImage).performClick();
        assertEquals(MediaViewerActivity.class.getName(), shadowOf(story).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupMenuShowsItsHeaderItemsAndDividers() throws Exception {
        StoryViewActivity story = openStory(10, "New bridge opens");
        PopupMenu menu = new PopupMenu(story.findViewById(R.id.storyPager), 200);
        menu.addHeaderMenuItem("Sort by");
        menu.addMenuItem(new PopupMenuItem(1, "Newest", true));
        menu.addDivider();
        menu.addMenuItem("Oldest");
        menu.show();
        waitFor(() -> true);
        android.widget.ListView list = menu.getListView();
        // Header, item, divider and item give four adapter rows, in the order they were added.
        assertEquals(4, list.getAdapter().getCount());
        // getView with a null convertView builds each row fresh, so its texts are read without the
        // list being drawn.
        assertEquals(List.of("Sort by"), visibleTexts(list.getAdapter().getView(0, null, list)));
        assertEquals(List.of("Newest"), visibleTexts(list.getAdapter().getView(1, null, list)));
        assertEquals(List.of("Oldest"), visibleTexts(list.getAdapter().getView(3, null, list)));
        // Only menu rows take clicks, and the list hands on their items.
        assertEquals("Newest", ((PopupMenuItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals(List.of(false, true, false, true), java.util.stream.IntStream.range(0, 4)
                .mapToObj(list.getAdapter()::isEnabled).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void timelineMergesTheFavouriteSectionsNewestFirst() throws Exception {
        ActivityController<SectionFrontActivity> front = launchAndWaitForSections();
        View screen = front.get().getWindow().getDecorView();
        assertTrue(visibleTexts(screen).contains("My Timeline"));
        // The timeline section comes from TimeLineHelper rather than SectionHandler, yet it loads
        // through the same loadSection path.
        SectionSelectorFragment.loadSection(com.calvabex.timeline.TimeLineHelper.getTimelineSection(front.get()), front.get());
        front.newIntent(shadowOf(front.get()).getNextStartedActivity());
        RecyclerView list = front.get().findViewById(R.id.section_content);
        // Polls until the merged list holds six items.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 6));
        // The RSS item of the 15th (its pubDate) is the newest.
        assertEquals("Home team wins", visibleTexts(list.getChildAt(0)).get(0));
        assertEquals("My Timeline", front.get().getTitle().toString());
    }

    @Test
    public void shareSendsTheStoryLinkAndCountsASocialEvent() throws Exception {
        StoryViewActivity story = openStory(10, "City council meets");
        // Share is triggered through the options menu handler with a fake item.
        story.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(story).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the story title and its link, joined by a newline.
        assertEquals("City council meets\nhttp://127.0.0.1:8089/s/101", send.getStringExtra(Intent.EXTRA_TEXT));
        // Among the sent hits, one must have &t equal to social and &st equal to Article.
        assertTrue(com.google.android.gms.analytics.GoogleAnalytics.getInstance(null).getSentHits().stream()
                .anyMatch(hit -> "social".equals(hit.get("&t")) && "Article".equals(hit.get("&st"))));
    }
}
