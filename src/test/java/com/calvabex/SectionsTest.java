/*
 * Drives the launcher's section front through Robolectric and checks four things: which sections
 * the sample feeds produce, how a JSON or an RSS section lists its items, the cached items once
 * the server is stopped, and the home grid's tiles. Each test first calls start, which launches
 * the front, waits for its sections and keeps the controller in mController. The helpers then read
 * the visible texts of the window's decor view. Opening a section makes the front start a new
 * SectionFrontActivity intent. deliverStartedIntent hands that intent back to the same controller,
 * so the running front changes in place instead of a second one being built.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app's start and its sections, from the launcher activity on the sample feeds. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTestBase {

    /**
     * Set by start and replaced by launch in the offline test. Every helper reads the current
     * activity from it, so start must run before any of them.
     */
    private ActivityController<SectionFrontActivity> mController;

    private View screen() {
        return mController.get().getWindow().getDecorView();
    }

    /**
     * True only when one of the window's visible texts equals the string exactly. This makes it
     * suited for polling inside waitFor.
     */
    private boolean shows(String text) {
        return visibleTexts(screen()).contains(text);
    }

    private ActivityController<SectionFrontActivity> start() throws Exception {
        mController = launchAndWaitForSections();
        return mController;
    }

    /** Delivers the intent the app started to the running section front, as Android does. */
    private void deliverStartedIntent() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // intent is delivered once. If nothing was started it returns null, and the next line
        // throws.
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(SectionFrontActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent passes the intent to the running activity rather than creating another one, so
        // later lookups through mController see the loaded section.
        mController.newIntent(intent);
    }

    private void openSection(String label) {
        // Every section whose label matches is loaded. If none matches, nothing is started and
        // deliverStartedIntent fails.
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            if (section.mLabel.equals(label)) {
                com.calvabex.fragments.SectionSelectorFragment.loadSection(section, mController.get());
            }
        }
        deliverStartedIntent();
    }

    /** On a high-density phone the weather strip shows too. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void startShowsTheFeedSectionsWithTheConfigAndDropsABadCategory() throws Exception {
        start();
        List<String> texts = visibleTexts(screen());
        // texts.toString() is the failure message, so a failing check prints the whole visible
        // list.
        assertTrue(texts.toString(), texts.containsAll(List.of("News", "Sports", "Markets", "Tech", "Videos")));
        assertFalse(texts.toString(), texts.contains("Broken"));
        // The colour scheme, the shadow flag and the title are read back through their accessors
        // after the config loaded at start.
        assertEquals(0xFF2E7D32, AppConfig.getAppColorScheme());
        assertTrue(RemoteConfig.getBoolean("HomePageCellWithShadow"));
        assertEquals("Calvabex News", mController.get().getTitle().toString());
        assertTrue(texts.toString(), texts.contains("12° Calvabex · Cloudy"));
    }

    @Test
    public void jsonSectionListsItsItemsAndShowsThemAgainOffline() throws Exception {
        start();
        openSection("News");
        assertTrue(waitFor(() -> shows("City council meets") && shows("Rain expected")));
        // Section 10's items are counted in the content table while the server still runs. The
        // second half expects them to be shown again without it.
        assertEquals(3, new ContentTable().getAllContentList(10, false).size());

        mServer.stop();
        // launch is used here instead of start, so the next line does its own waiting for section
        // 10 and the Home text.
        mController = launch();
        assertTrue(waitFor(() -> SectionHandler.getSection(10) != null && shows("Home")));
        openSection("News");
        assertTrue(waitFor(() -> shows("New bridge opens")));
    }

    @Test
    public void rssSectionListsItemsAndEntriesAndFeedImagesFillTiles() throws Exception {
        start();
        // Sections 20 and 31 must already carry icon URLs ending in their feed image paths when
        // start returns, before any section is opened.
        assertTrue(SectionHandler.getSection(20).mIconUrl.endsWith("/img/sports.png"));
        assertTrue(SectionHandler.getSection(31).mIconUrl.endsWith("/img/markets.png"));
        openSection("Sports");
        assertTrue(waitFor(() -> shows("Home team wins") && shows("Coach signs on") && shows("Season preview")));
    }

    @Test
    public void homeGridHasOneTilePerLeafSectionAndATapOpensIt() throws Exception {
        start();
        RecyclerView grid = mController.get().findViewById(R.id.section_content);
        // Nine tiles are expected. The click below on position 3 must open Tech.
        assertEquals(9, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on the grid having laid out position 3 by the time start returns.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        deliverStartedIntent();
        assertTrue(waitFor(() -> shows("New phone released")));
        // After the intent is delivered, the front's title follows the opened section.
        assertEquals("Tech", mController.get().getTitle().toString());
    }
}
