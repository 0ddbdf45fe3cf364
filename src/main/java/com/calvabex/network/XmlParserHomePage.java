/*
 * Reads a homepage XML feed and returns at most one content item: the first item or entry in the
 * rss channel whose icon path, taken from an enclosure's url attribute, is not blank. parseContent
 * sets up the pull parser and always closes the stream. parseRss sends start tags, text and end
 * tags to the inner Parser, and finish returns the list once all tags are closed. Parser keeps
 * parallel stacks of tag names and states. Text events change nothing, so the icon path can only
 * come from an enclosure start tag's attribute.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to handle the XML parsing of Homepage feed
 */
public class XmlParserHomePage {
    /**
     * Only the states needed to reach enclosures inside items. Every other element is inOther.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface State {
        int inOther = 5;
        int inRss = 1;
        int inChannel = 2;
        int inItem = 3;
        int inItemEnclosureUrl = 4;
    }

    /**
     * Parse news
     * @param inputStream: The news xml imput stream
     * @return: List of ContentItem
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, final SectionHandler.NewsSection section) {
        // Null when parsing throws, or when no channel sits directly under the root rss element.
        ArrayList<ContentTable.ContentItem> result = null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            result = parseRss(parser, section);
        } catch (final XmlPullParserException | IOException e) {
            Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } finally {
            try {
                // Closed on every path, including failure.
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Parse news.
     *
     * @param parser: The xml parser
     * @return: List of ContentItem
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<ContentTable.ContentItem> parseRss(final XmlPullParser parser, final SectionHandler.NewsSection section) throws XmlPullParserException, IOException {
        final XmlParserHomePage.Parser rss = new XmlParserHomePage.Parser(parser, section);

        // Same event loop as XmlParser: only start tags, text and end tags are routed, and the
        // loop ends at END_DOCUMENT.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    rss.startTag(parser.getName());
                    break;

                case XmlPullParser.TEXT:
                    rss.text(parser.getText());
                    break;

                case XmlPullParser.END_TAG:
                    rss.endTag(parser.getName());
                    break;
            }
            event = parser.next();
        }

        return rss.finish();
    }

    /**
     * One instance is made per document. Its two stacks hold one tag name and one state per open
     * element, so they always have the same depth.
     */
    private class Parser {
        Stack<Integer> states = new Stack<>();
        Stack<String> tags = new Stack<>();

        ArrayList<ContentTable.ContentItem> items = null;
        ContentTable.ContentItem item = null;
        boolean foundRss = false;
        boolean foundChannel = false;

        XmlPullParser xmlParser;
        SectionHandler.NewsSection xmlSection;
        JSONObject mediaObject;
        JSONArray mediaArray;

        private Parser(final XmlPullParser parser, final SectionHandler.NewsSection section) {
            xmlParser = parser;
            xmlSection = section;
            mediaObject = null;
            mediaArray = null;
        }

        private ArrayList<ContentTable.ContentItem> finish() throws XmlPullParserException {
            if (states.isEmpty() && tags.isEmpty()) {
                return items;
            } else {
                throw new XmlPullParserException("Unmatched start tags");
            }
        }

        private void startTag(final String tag) throws XmlPullParserException {
            // Unmatched or misplaced elements push inOther. The tag is pushed first so endTag can
            // check the pair.
            int nextState = XmlParserHomePage.State.inOther;
            tags.push(tag);
            switch (tag) {
                case "rss":
                    // rss is recognised only as the root element, and a second root-level rss
                    // throws.
                    if (states.isEmpty()) {
                        if (foundRss) {
                            throw new XmlPullParserException("Found second rss section");
                        }
                        foundRss = true;
                        nextState = XmlParserHomePage.State.inRss;
                    }
                    break;
                case "channel":
                    if (states.peek() == XmlParserHomePage.State.inRss) {
                        if (foundChannel) {
                            throw new XmlPullParserException("Found second channel section");
                        }
                        // The list exists only once a channel opens directly under rss, so without
                        // one finish returns null.
                        items = new ArrayList<>();
                        foundChannel = true;
                        nextState = XmlParserHomePage.State.inChannel;
                    }
                    break;
                case "item":
                case "entry":
                    if (states.peek() == XmlParserHomePage.State.inChannel) {
                        item = new ContentTable.ContentItem();
                        // Same defaults as in XmlParser: paid true, the section's id and type
                        // story. No element in this feed changes them.
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");

                        nextState = XmlParserHomePage.State.inItem;
                    }
                    break;
                case "enclosureurl":
                    // text() has no case for this state, so enclosureurl text is not read. Only
                    // the enclosure url attribute below sets the icon.
                    if (states.peek() == XmlParserHomePage.State.inItem) {
                        nextState = XmlParserHomePage.State.inItemEnclosureUrl;
                    }
                    break;
                case "enclosure":
                    if (states.peek() == XmlParserHomePage.State.inItem) {
                        final String enclosureUrl = xmlParser.getAttributeValue(null, "url");
                        if (enclosureUrl != null) {
                            item.setIconPath(enclosureUrl.trim());
                        }
                        nextState = XmlParserHomePage.State.inItemEnclosureUrl;
                    }
                    break;
            }
            states.push(nextState);
        }

        /**
         * Pops both stacks together and throws on an extra or mismatched end tag, as XmlParser
         * does.
         */
        private void endTag(final String tag) throws XmlPullParserException {
            if (states.isEmpty() || tags.isEmpty()) {
                throw new XmlPullParserException("Too many end tags");
            }
            final int state = states.pop();
            final String endTag = tags.pop();
            if (!endTag.equals(tag)) {
                throw new XmlPullParserException("Mismatched start and end tags \"" + endTag + "\" \"" + tag + "\"");
            }
            switch (tag) {
                case "item":
                case "entry":
                    if (state == XmlParserHomePage.State.inItem) {
                        // An item is kept only when its icon path trims to non-empty and the list
                        // is still empty. The result therefore holds at most the first such item,
                        // and every later one is dropped.
                        if (!TextUtils.isEmpty(item.getIconPath().trim())
                                && items.size() < 1) {
                            items.add(item);
                        }
                        item = null;
                    }
                    break;
            }
        }

        private void text(String value) {
            // Text events have no effect: the only case is the item state, which does nothing.
            if (!states.isEmpty()) {
                final int state = states.peek();
                switch (state) {
                    case XmlParserHomePage.State.inItem:
                        break;
                }
            }
        }
    }
}
