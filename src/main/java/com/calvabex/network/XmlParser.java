/*
 * Turns an RSS-style XML stream into a list of content items for one news section by feeding
 * XmlPullParser events into an inner state machine. parseContent sets up the pull parser, parseRss
 * walks the events and sends each start tag, text and end tag to Parser, and Parser.finish returns
 * the list once every tag is closed. Parser keeps two stacks that always have the same depth, one
 * of tag names and one of states. Each text event is written into the item or media field chosen
 * by the innermost element's state. Items and their multimedia entries are built across calls and
 * stored when their end tags close.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to handle the XML parsing of RSS feeds
 */
public class XmlParser {

    /**
     * One state is pushed per open element. The values only need to differ from each other.
     * inOther marks any element whose text is ignored and whose children match no case in
     * startTag.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface State {
        int inOther = 25;
        int inRss = 1;
        int inChannel = 2;
        int inItem = 3;
        int inItemTitle = 4;
        int inItemDescription = 5;
        int inItemContent = 6;
        int inItemLink = 7;
        int inItemGuid = 8;
        int inItemPaid = 9;
        int inItemLastUpdate = 10;
        int inItemPubDate = 11;
        int inItemEnclosureUrl = 13;
        int inItemAuthor = 12;
        int inItemComments = 16;
        int inItemDfxp = 15;
        int inItemCaption = 14;
        int inItemShareUrl = 17;
        int inMultiMedia = 18;
        int inMedia = 19;
        int inMediaShareUrl = 20;
        int inMediaThumbnail = 21;
        int inMediaLink = 22;
        int inMediaDfxp = 23;
        int inMediaCaption = 24;
    }

    /**
     * Set to true only when a parse finishes without an exception. Nothing here sets it back to
     * false, so a reused instance keeps reporting an earlier success.
     */
    boolean parseSuccess = false;

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    /**
     * Parse news
     * @param inputStream: The news xml imput stream
     * @return: List of ContentItem
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, final SectionHandler.NewsSection section) {
        // Stays null when parsing throws. parseRss itself yields null when no channel sits
        // directly under the root rss element.
        ArrayList<ContentTable.ContentItem> result = null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, a prefixed name such as media:content reaches
            // startTag with its prefix, so it matches none of the cases there.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(inputStream, null);
            result = parseRss(parser, section);
            parseSuccess = true;
        } catch (final XmlPullParserException | IOException e) {
            Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (result != null) {
            Log.d("MF", "XmlParser: COUNT = " + result.size());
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
        final Parser rss = new Parser(parser, section);

        // The loop starts from the current event, START_DOCUMENT for a fresh parser. Events other
        // than start tag, text and end tag are skipped. next() reports CDATA as TEXT and skips
        // comments.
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

        // finish throws if any tag is still open, and parseContent catches that like any other
        // parse error.
        return rss.finish();
    }

    /**
     * Holds the state of one parse. A new instance is made for each document, so its stacks and
     * flags start empty.
     */
    private class Parser {
        /**
         * states and tags are pushed and popped together. states.peek() is therefore the state of
         * the innermost open element.
         */
        Stack<Integer> states = new Stack<>();
        Stack<String> tags = new Stack<>();

        /**
         * Created only when a channel opens directly inside the root rss element, and null until
         * then.
         */
        ArrayList<ContentTable.ContentItem> items = null;
        /**
         * The item being filled. It is set at its start tag and cleared at its end tag, whether or
         * not it was kept.
         */
        ContentTable.ContentItem item = null;
        boolean foundRss = false;
        boolean foundChannel = false;
        /**
         * Both flags are reset at each item start. The item is kept only if at least one of them
         * is set by the time its end tag arrives.
         */
        boolean foundItemTitle;
        boolean foundItemDescription;
        XmlPullParser xmlParser;
        SectionHandler.NewsSection xmlSection;
        /**
         * mediaArray collects the media objects of the current multimedia element. mediaObject is
         * the media element being filled.
         */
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
            // Elements not matched below, or matched under the wrong parent, get inOther, so their
            // text and their children's text are dropped.
            int nextState = State.inOther;
            // The tag is pushed before any check, so endTag can pair it even when its state stays
            // inOther.
            tags.push(tag);
            switch (tag) {
                case "rss":
                    // rss counts only as the root element. The same name anywhere deeper becomes
                    // inOther.
                    if (states.isEmpty()) {
                        if (foundRss) {
                            throw new XmlPullParserException("Found second rss section");
                        }
                        foundRss = true;
                        nextState = State.inRss;
                    }
                    break;
                case "channel":
                    // Only a channel that is a direct child of rss counts, and a second one
                    // throws.
                    if (states.peek() == State.inRss) {
                        if (foundChannel) {
                            throw new XmlPullParserException("Found second channel section");
                        }
                        // The list is created only here, so a document without such a channel
                        // returns null from finish.
                        items = new ArrayList<>();
                        foundChannel = true;
                        nextState = State.inChannel;
                    }
                    break;
                case "item":
                case "entry":
                    if (states.peek() == State.inChannel) {
                        item = new ContentTable.ContentItem();
                        // Defaults set before any child is read are paid true, the section's id,
                        // and type story. A later paid element can turn paid off.
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");

                        foundItemTitle = false;
                        foundItemDescription = false;

                        nextState = State.inItem;
                    }
                    break;
                case "title":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemTitle;
                    }
                    break;
                case "description":
                    // Seeing the description start tag is enough for the item to be kept, even if
                    // the element holds no text.
                    if (states.peek() == State.inItem) {
                        foundItemDescription = true;
                        nextState = State.inItemDescription;
                    }
                    break;

                case "enclosureurl":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemEnclosureUrl;
                    }
                    break;
                case "enclosure":
                    if (states.peek() == State.inItem) {
                        // The icon comes from the url attribute at the start tag, unless text
                        // inside the element gives another.
                        final String enclosureUrl = xmlParser.getAttributeValue(null, "url");
                        if (enclosureUrl != null) {
                            item.setIconPath(enclosureUrl.trim());
                        }
                        nextState = State.inItemEnclosureUrl;
                    }
                    break;
                // The same tag name maps to an item field or to a media key, depending on the
                // parent state.
                case "share_url":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemShareUrl;
                    }else if (states.peek() == State.inMedia) {
                        nextState = State.inMediaShareUrl;
                    }
                    break;
                case "multimedia":
                    if (states.peek() == State.inItem) {
                        // A new array is made for each multimedia element. A second multimedia
                        // element in one item overwrites the stored list when it closes.
                        mediaArray = new JSONArray();
                        nextState = State.inMultiMedia;
                    }
                    break;
                case "media":
                    if (states.peek() == State.inMultiMedia){
                        mediaObject = new JSONObject();

                        try {
                            // The media type comes from the start tag's attribute, not from text.
                            String type = xmlParser.getAttributeValue(null, "type");
                            mediaObject.put("type", type);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        nextState = State.inMedia;
                    }
                    break;
                case "thumbnail":
                    if (states.peek() == State.inMedia){
                        nextState = State.inMediaThumbnail;
                    }
                    break;
                case "dfxp":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemDfxp;
                    }else if (states.peek() == State.inMedia) {
                        nextState = State.inMediaDfxp;
                    } break;
                case "caption":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemCaption;
                    } else if (states.peek() == State.inMedia) {
                        nextState = State.inMediaCaption;
                    }
                    break;
                case "link":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemLink;
                    }else if (states.peek() == State.inMedia) {
                        nextState = State.inMediaLink;
                    }
                    break;
                case "guid":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemGuid;
                    }
                    break;
                case "content":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemContent;
                    }
                    break;
                // pubDate text goes to inItemLastUpdate, which sets the modified publish date.
                // createdDate text below goes to inItemPubDate, which sets the publish date.
                case "pubDate":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemLastUpdate;
                    }
                    break;
                case "createdDate":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemPubDate;
                    }
                    break;
                case "paid":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemPaid;
                    }
                    break;

                case "author":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemAuthor;
                    }
                    break;
                case "comments":
                    if (states.peek() == State.inItem) {
                        nextState = State.inItemComments;
                    }
                    break;
            }
            // Exactly one state is pushed per start tag, which keeps the stack in step with tags.
            states.push(nextState);
        }

        private void endTag(final String tag) throws XmlPullParserException {
            // An end tag with no open element throws instead of popping an empty stack.
            if (states.isEmpty() || tags.isEmpty()) {
                throw new XmlPullParserException("Too many end tags");
            }
            final int state = states.pop();
            final String endTag = tags.pop();
            // Both stacks are popped before the comparison, and the names must match exactly, case
            // included.
            if (!endTag.equals(tag)) {
                throw new XmlPullParserException("Mismatched start and end tags \"" + endTag + "\" \"" + tag + "\"");
            }
            switch (tag) {
                case "item":
                case "entry":
                    if (state == State.inItem) {
                        // An item is kept when it had title text or a description element and
                        // fewer than 100 items are stored. Once 100 are stored, every later item
                        // is dropped, so the list never grows past 100.
                        if ((foundItemTitle || foundItemDescription) && items.size() < 100) {
                            items.add(item);
                        }
                        item = null;
                    }
                    break;
                case "multimedia":
                    if (state == State.inMultiMedia) {
                        // The media array is stored on the item as JSON text. For example, one
                        // video entry with a thumbnail becomes
                        // [{"type":"video","thumbnail":"..."}].
                        String temp = mediaArray.toString();
                        item.setMediaList(temp);
                        mediaArray = null;
                    } break;
                case "media":
                    if (state == State.inMedia) {
                        // At most 100 media objects are kept per multimedia element. Further ones
                        // are discarded.
                        if (mediaArray.length() < 100) {
                            mediaArray.put(mediaObject);
                        }
                        mediaObject = null;
                    }
                    break;
            }
        }

        private void text(String value) {
            // Text is trimmed first. Whitespace between tags becomes empty but lands in no field,
            // because container states such as inItem have no case below.
            if (value != null) {
                value = value.trim();
            }

            // Only the innermost element's state is checked. Each TEXT event overwrites its field
            // rather than appending.
            if (!states.isEmpty()) {
                final int state = states.peek();
                switch (state) {
                    case State.inItemTitle:
                        // A title counts as found once any text event arrives for it, even one
                        // that trims to empty.
                        item.setTitle(value);
                        foundItemTitle = true;
                        break;
                    case State.inItemDescription:
                        item.setDescription(value);
                        foundItemDescription = true;
                        break;
                    case State.inItemEnclosureUrl:
                        // The text of an enclosureurl element; an enclosure's url attribute
                        // is kept when its element holds no text.
                        if (!TextUtils.isEmpty(value)) {
                            item.setIconPath(value);
                        }
                        break;
                    case State.inItemContent:
                        item.setContent(value);
                        break;
                    case State.inItemLink:
                        item.setUrl(value);
                        break;
                    case State.inItemGuid:
                        item.setAssetId(value);
                        break;
                    // The default paid value of true stays until this element is read.
                    case State.inItemPaid:
                        // Any positive number marks the item paid, while zero or a negative number
                        // marks it free. Other text is only logged and leaves the item as it was.
                        try {
                            item.setIsPaid(Integer.parseInt(value) > 0);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inItemLastUpdate:
                        try {
                            // The text goes through the legacy Date(String) parser. It is then
                            // formatted to whole seconds in the default time zone and read back by
                            // Timestamp.valueOf in that same zone, so the stored instant keeps the
                            // parsed time without milliseconds. Text that cannot be parsed is
                            // logged, and the field stays unset.
                            final Date jDate = new Date(value);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            final String formattedDate = simpleDateFormat.format(jDate);
                            Timestamp timestamp = Timestamp.valueOf(formattedDate);
                            item.setModifiedPubDate(timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inItemPubDate:
                        try {
                            // Same conversion as above, applied to createdDate text and stored as
                            // the publish date.
                            final Date jDate = new Date(value);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            final String formattedDate = simpleDateFormat.format(jDate);
                            Timestamp timestamp = Timestamp.valueOf(formattedDate);
                            item.setPubDate(timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inItemAuthor:
                        item.setAuthor(value);
                        break;
                    case State.inItemComments:
                        item.setCommentsUrl(value);
                        break;
                    case State.inItemDfxp:
                        item.setDfxpUrl(value);
                        break;
                    case State.inItemCaption:
                        item.setCaption(value);
                        break;
                    // Unlike the other item fields, share_url text is trimmed a second time before
                    // it is stored.
                    case State.inItemShareUrl:
                        item.setShareUrl(value.trim());
                        break;

                    // Each media field becomes a key in the current media object, added only when
                    // its element sits directly inside a media element.
                    case State.inMediaShareUrl:
                        try {
                            mediaObject.put("share_url", value.trim());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        break;
                    case State.inMediaThumbnail:
                        try {
                            mediaObject.put("thumbnail", value.trim());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        break;
                    case State.inMediaDfxp:
                        try {
                            mediaObject.put("dfxp", value.trim());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        break;
                    case State.inMediaLink:
                        try {
                            // Link text inside a media element is stored under the key media, not
                            // link.
                            mediaObject.put("media", value.trim());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        break;
                    case State.inMediaCaption:
                        try {
                            mediaObject.put("caption", value.trim());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

}
