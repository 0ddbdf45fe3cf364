/*
 * Tests My Home, section 95, from three sides: the list that MyHomeSectionModel builds, the cards
 * the RecyclerView shows, and the edit screen where sections are added, removed, reordered and
 * saved to UserPrefs. openMyHome launches the app at most once per test, keeps the controller in
 * mFront and opens My Home in that same activity. outline turns the model's list into short labels
 * so that whole layouts can be compared at once. Tests that change the saved section ids set
 * mFront themselves before My Home opens.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** My Home: alerts and the chosen sections with their first items, the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class MyHomeTest extends AppTestBase {
    /**
     * Set lazily by openMyHome, or earlier by tests that change preferences between launch and
     * opening My Home. JUnit makes a new instance for each test, so it starts out null every time.
     */
    private ActivityController<SectionFrontActivity> mFront;

    /**
     * The screen container's first child is the list. The wait ends once it exists and its adapter
     * has items, which can take until the section downloads finish.
     */
    private RecyclerView openMyHome() throws Exception {
        if (mFront == null) mFront = launchAndWaitForSections();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(95), mFront.get());
        mFront.newIntent(shadowOf(mFront.get()).getNextStartedActivity());
        ViewGroup screen = mFront.get().findViewById(R.id.section_screen_container);
        assertTrue(waitFor(() -> screen.getChildCount() > 0 && ((RecyclerView) screen.getChildAt(0)).getAdapter().getItemCount() > 0));
        return (RecyclerView) screen.getChildAt(0);
    }

    /** The list as kinds: alerts, the header marker, section ids, "item", "ADD_SECTION". */
    private static List<String> outline() {
        // Alerts become "alert", sections "section" plus their id, and content items "item".
        // Anything else uses its String.valueOf, which is how the marker "2" and "ADD_SECTION"
        // appear.
        List<String> kinds = new ArrayList<>();
        for (Object item : MyHomeSectionModel.getInstance().getContentList()) {
            kinds.add(item instanceof AlertTableItem ? "alert" : item instanceof SectionHandler.NewsSection
                    ? "section " + ((SectionHandler.NewsSection) item).mSectionId
                    : item instanceof ContentTable.ContentItem ? "item" : String.valueOf(item));
        }
        return kinds;
    }

    @Test
    public void myHomeListsTheAlertsAndTheChosenSectionsWithTheirFirstItems() throws Exception {
        RecyclerView list = openMyHome();
        // Each chosen section is followed by its own first items: two each for sections 10 and 70,
        // and none for 96.
        assertEquals(List.of("alert", "2", "section 10", "item", "item", "section 96", "section 70", "item", "item",
                "ADD_SECTION"), outline());
        assertTrue(visibleTexts(list).toString(), waitFor(() -> visibleTexts(list).containsAll(
                List.of("Storm warning", "High winds expected tonight.", "My Home", "News", "City council meets"))));
        // The weather section's card shows the weather read at start.
        assertTrue(visibleTexts(row(list, "Weather")).get(1).contains("°"));
    }

    @Test
    public void theEditScreenChangesTheChosenSections() throws Exception {
        // The row at child index 1 holds the edit button; the edit screen opens in the same
        // activity and shows its sections in rvSections.
        openMyHome().getChildAt(1).findViewById(R.id.btnEdit).performClick();
        assertTrue(waitFor(() -> mFront.get().findViewById(R.id.rvSections) != null));
        RecyclerView sections = mFront.get().findViewById(R.id.rvSections);
        assertTrue(waitFor(() -> sections.getChildCount() > 5));
        // Weather leaves My Home, Sports joins it.
        row(sections, "Weather").findViewById(R.id.ivAddRemoveButton).performClick();
        waitFor(() -> true);
        row(sections, "Sports").findViewById(R.id.ivAddRemoveButton).performClick();
        waitFor(() -> true);
        mFront.get().findViewById(R.id.btnSave).performClick();
        // Saving stores the ids as a bracketed list: 96 is gone and Sports, id 20, is appended
        // after the sections that stayed.
        assertEquals("[10,70,20]", UserPrefs.getMyHomeUserSectionIds());
        assertTrue(waitFor(() -> outline().equals(List.of("alert", "2", "section 10", "item", "item", "section 70",
                "item", "item", "section 20", "item", "item", "ADD_SECTION"))));
    }

    @Test
    public void aDragReordersAndASwipeTakesASectionOut() throws Exception {
        openMyHome().getChildAt(1).findViewById(R.id.btnEdit).performClick();
        assertTrue(waitFor(() -> mFront.get().findViewById(R.id.rvSections) != null));
        RecyclerView sections = mFront.get().findViewById(R.id.rvSections);
        assertTrue(waitFor(() -> sections.findViewHolderForAdapterPosition(4) != null));
        // What ItemTouchHelper hands on: Podcasts dragged onto News, then Weather swiped right.
        SectionReorderCallback gestures = new SectionReorderCallback((MyHomeEditPageAdapter) sections.getAdapter());
        assertTrue(gestures.onMove(sections, sections.findViewHolderForAdapterPosition(3), sections.findViewHolderForAdapterPosition(1)));
        // Waits for the move animation and the layout pass so that
        // findViewHolderForAdapterPosition returns the rows at their new positions.
        assertTrue(waitFor(() -> !sections.isAnimating() && !sections.isLayoutRequested()));
        gestures.onSwiped(sections.findViewHolderForAdapterPosition(3), ItemTouchHelper.RIGHT);
        waitFor(() -> !sections.isAnimating());
        mFront.get().findViewById(R.id.btnSave).performClick();
        assertEquals("[70,10]", UserPrefs.getMyHomeUserSectionIds());
        assertTrue(waitFor(() -> outline().equals(List.of("alert", "2", "section 70", "item", "item", "section 10",
                "item", "item", "ADD_SECTION"))));
    }

    /** The row of a section, scrolled into view. */
    private static View row(RecyclerView list, String label) throws Exception {
        // Scrolls to each position in turn, because RecyclerView only creates views for rows near
        // the screen. The first row whose visible texts include the label is returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int position = i;
            list.scrollToPosition(position);
            waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
            View row = list.getLayoutManager().findViewByPosition(position);
            if (visibleTexts(row).contains(label)) return row;
        }
        throw new AssertionError("No " + label);
    }

    @Test
    public void aSavedSectionThatNoLongerExistsIsLeftOut() throws Exception {
        mFront = launchAndWaitForSections();
        // The ids are saved after launch but before My Home opens; 999 matches no section and is
        // left out, so only 70 remains.
        UserPrefs.setMyHomeUserSectionIds("[999,70]");
        openMyHome();
        assertTrue(waitFor(() -> outline().contains("section 70")));
        assertEquals(List.of("alert", "2", "section 70", "item", "item", "ADD_SECTION"), outline());
    }

    @Test
    public void withNoSectionToDownloadTheListIsBuiltAtOnce() throws Exception {
        mFront = launchAndWaitForSections();
        // Section 96 contributes no items, so with it alone the list is complete as soon as My
        // Home opens and is checked without waiting.
        UserPrefs.setMyHomeUserSectionIds("[96]");
        openMyHome();
        assertEquals(List.of("alert", "2", "section 96", "ADD_SECTION"), outline());
    }
}
