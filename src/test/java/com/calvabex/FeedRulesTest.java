/*
 * Direct checks of the JSON and RSS parsers, of ContentItem ordering and type mapping, and of what
 * NetworkHelper stores, without launching an activity. Inputs are mostly built inline as UTF-8
 * streams. The last test reads the sections and one section feed from the feed server the base
 * class starts. It then points that section at a missing file to see what a failed download leaves
 * in the database.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.XmlParser;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** The rules of the feed parsers, the content model and the stored content. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest extends AppTestBase {

    /**
     * Encodes with UTF-8 explicitly, so the result doesn't depend on the platform's default
     * charset.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void sectionFeedWithoutCategoriesStillAppliesItsConfig() throws Exception {
        // A sections response with a config but no categories yields null, yet the config's
        // paper_name is still applied to AppConfig.
        assertNull(new JsonParser().parseSections(stream("{\"response\":{\"config\":{\"paper_name\":\"P\"}}}")));
        assertEquals("P", AppConfig.getPaperName());
    }

    @Test
    public void malformedJsonFeedGivesNullAndFirstImageOnlyStopsAtTheFirstIcon() {
        JsonParser parser = new JsonParser();
        // The JSON is cut off mid-object, so parsing fails: the result is null and isParseSuccess
        // reports false.
        assertNull(parser.parseContent(stream("{\"response\":{\"content\":[{\"id\":"), false, false));
        assertFalse(parser.isParseSuccess());
        // With the last flag true, the parser returns only the first item that has an icon. Item 1
        // has none and is left out, item 2 is returned with its icon path trimmed, and item 3 is
        // not in the result.
        ArrayList<ContentTable.ContentItem> first = new JsonParser().parseContent(stream(
                "{\"response\":{\"content\":[{\"id\":1},{\"id\":2,\"icon_uri\":\" b.png \"},{\"icon_uri\":\"c.png\"}]}}"), false, true);
        assertEquals(1, first.size());
        assertEquals("b.png", first.get(0).getIconPath());
    }

    @Test
    public void jsonFeedSkipsNullMediaValuesAndKeysAfterTheContent() {
        // A media entry whose media value is null keeps only its other keys. The count and status
        // keys after the content array add no items and don't stop the parse.
        ArrayList<ContentTable.ContentItem> items = new JsonParser().parseContent(stream("{\"response\":{\"content\":"
                + "[{\"id\":1,\"title\":\"T\",\"media\":[{\"media\":null,\"type\":\"image\"}]}],\"count\":1},\"status\":\"ok\"}"), false, false);
        assertEquals(1, items.size());
        assertEquals("[{\"type\":\"image\"}]", items.get(0).getMediaList());
    }

    @Test
    public void rssReadsEnclosureUrlTextSkipsAWordForPaidAndReadsDatesInAnyLocale() {
        // The default locale is switched to one whose date formatting differs from English, and is
        // restored in finally even if parsing throws.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        ArrayList<ContentTable.ContentItem> items;
        try {
            // The enclosureurl text becomes the icon path. A word such as "yes" in paid is passed
            // over, and the pubDate must still be read as an English-format date.
            items = new XmlParser().parseContent(stream("<rss><channel><item><title>A</title><paid>yes</paid>"
                    + "<enclosureurl>http://127.0.0.1:8089/img/a.png</enclosureurl>"
                    + "<pubDate>Mon, 15 Jun 2026 10:00:00 GMT</pubDate></item></channel></rss>"), new SectionHandler.NewsSection());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1, items.size());
        assertEquals("http://127.0.0.1:8089/img/a.png", items.get(0).getIconPath());
        // The expected time comes from the Date(String) constructor, whose parsing does not depend
        // on the default locale.
        assertEquals(new Date("Mon, 15 Jun 2026 10:00:00 GMT").getTime(), items.get(0).getModifiedPubDate().getTime());
    }

    @Test
    public void rssKeepsItemsWithTitleOrDescriptionPaidByDefaultAndRejectsASecondChannel() {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = 7;
        // Only items with a title or a description element are kept: the link-only item is
        // dropped, while the empty description still counts. The first item's paid value 0 makes
        // it unpaid; the second has no paid element, defaults to paid and takes the section's id
        // 7.
        ArrayList<ContentTable.ContentItem> items = new XmlParser().parseContent(stream("<rss><channel>"
                + "<item><title>A</title><paid>0</paid></item><item><link>x</link></item><item><description/></item>"
                + "</channel></rss>"), section);
        assertEquals(2, items.size());
        assertFalse(items.get(0).isPaid());
        assertTrue(items.get(1).isPaid());
        assertEquals(7, items.get(1).getSectionID());
        // Two channel elements in one feed make the whole parse return null.
        assertNull(new XmlParser().parseContent(stream("<rss><channel></channel><channel></channel></rss>"), section));
    }

    @Test
    public void itemsSortStickyThenNewestAndRepeatsAreDropped() {
        ContentTable.ContentItem old = item("old", "2026-01-01 00:00:00", false);
        ContentTable.ContentItem recent = item("new", "2026-06-01 00:00:00", false);
        ContentTable.ContentItem sticky = item("sticky", "2025-01-01 00:00:00", true);
        // The LinkedHashSet keeps insertion order and drops the second "new" item, so ContentItem
        // equality must treat it as equal to recent.
        List<ContentTable.ContentItem> list = new ArrayList<>(new LinkedHashSet<>(
                List.of(old, recent, sticky, item("new", "2026-06-01 00:00:00", false))));
        // An RSS item has only its modified date (its pubDate).
        ContentTable.ContentItem rss = new ContentTable.ContentItem();
        rss.setModifiedPubDate(Timestamp.valueOf("2026-03-01 00:00:00"));
        list.add(rss);
        // Sticky items come first whatever their date, then the newest first. The RSS item has no
        // pubDate and is placed by its modified date, which falls between those of recent and old.
        Collections.sort(list);
        assertEquals(List.of(sticky, recent, rss, old), list);
        // setType turns type names into numbers: "video" gives 1 and an unrecognized name gives 0.
        recent.setType("video");
        old.setType("unknown");
        assertEquals(1, recent.getType());
        assertEquals(0, old.getType());
    }

    private static ContentTable.ContentItem item(String title, String date, boolean sticky) {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setTitle(title);
        item.setPubDate(Timestamp.valueOf(date));
        item.setIsSticky(sticky);
        return item;
    }

    @Test
    public void failedDownloadKeepsTheStoredItemsAndTheUpdateTime() {
        // The sections are loaded first so that section 10 exists; its first download stores three
        // items and sets a last-updated time above zero.
        NetworkHelper.loadSections(MFApp.getContext());
        SectionHandler.NewsSection news = SectionHandler.getSection(10);
        assertEquals(3, NetworkHelper.getSectionContents(MFApp.getContext(), news, false).size());
        long updated = new SectionTable().getLastUpdated(10);
        assertTrue(updated > 0);
        // Pointing the section at a file the server doesn't have makes the next download fail. The
        // call returns null, and the stored items and update time stay as they were.
        news.mUrl = "missing.json";
        assertNull(NetworkHelper.getSectionContents(MFApp.getContext(), news, false));
        assertEquals(3, new ContentTable().getAllContentList(10, false).size());
        assertEquals(updated, new SectionTable().getLastUpdated(10));
    }
}
