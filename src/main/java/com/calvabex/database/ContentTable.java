/*
 * Creates the content table, inserts and deletes its rows, and reads one section's rows back as
 * ContentItem objects in sort_order. Inserts take an open SQLiteDatabase and prebuilt
 * ContentValues, while deletes and reads go through Database.getDB(). ContentItem normalises some
 * columns as they are read. Null asset ids and icon paths become empty, type names become codes,
 * and the media JSON is parsed to fill the media count and the video flag. compareTo sets the list
 * order and equals sets identity, neither of them tied to the table.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Table "content": the stored items of every section. RSS items have no content id, so _id is
 * not a key.
 */
public class ContentTable {
    private static final String TABLE = "content";
    /** Item types as the feeds name them; the index is the stored type code, 0 = story. */
    private static final List<String> TYPES = Arrays.asList("story", "video", "gallery", "audio", "podcast", "live");

    public void createContentTable(SQLiteDatabase db) {
        // There is no primary key or unique constraint, so the same item can be stored twice.
        // Dates are kept as text that Timestamp.valueOf has to parse back, which means JDBC escape
        // format.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER, category_id INTEGER, sub_category_id INTEGER, type INTEGER, "
                + "parent_id INTEGER, priority INTEGER, sort_order INTEGER, mediaCount INTEGER, paid INTEGER, favorite INTEGER, "
                + "sticky INTEGER, hasVideo INTEGER, asset_id TEXT, pub_date TEXT, modified_date TEXT, author TEXT, "
                + "subtype TEXT, title TEXT, description TEXT, content TEXT, comments_url TEXT, icon_uri TEXT, caption TEXT, "
                + "uri TEXT, dfxp TEXT, media TEXT, share_url TEXT, dai_asset_key TEXT, dai_api_key TEXT)");
    }

    public void addContent(SQLiteDatabase db, ContentValues values) {
        // insertOrThrow raises SQLException when the insert fails, where insert would return -1.
        db.insertOrThrow(TABLE, null, values);
    }

    /** Removes the stored items of a section before its new download is saved. */
    public void deleteContent(long sectionId) {
        // category_id is the column that holds the section id.
        Database.getDB().delete(TABLE, "category_id = ?", new String[]{String.valueOf(sectionId)});
    }

    public ArrayList<ContentItem> getAllContentList(int sectionId, boolean favoritesOnly) {
        ArrayList<ContentItem> items = new ArrayList<>();
        // favorite is stored as an integer, and only rows holding exactly 1 pass the favourites
        // filter.
        String where = favoritesOnly ? "category_id = ? AND favorite = 1" : "category_id = ?";
        // Rows come back in the feed's sort_order. Callers that sort with compareTo reorder them
        // by stickiness and date.
        try (Cursor c = Database.getDB().query(TABLE, null, where, new String[]{String.valueOf(sectionId)},
                null, null, "sort_order")) {
            while (c.moveToNext()) {
                ContentItem item = new ContentItem();
                item.contentId = c.getLong(c.getColumnIndexOrThrow("_id"));
                item.sectionId = c.getLong(c.getColumnIndexOrThrow("category_id"));
                item.subSectionId = c.getLong(c.getColumnIndexOrThrow("sub_category_id"));
                item.type = c.getInt(c.getColumnIndexOrThrow("type"));
                item.parentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
                item.priority = c.getInt(c.getColumnIndexOrThrow("priority"));
                item.sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"));
                // Integer flags become true for any non-zero value.
                item.paid = c.getInt(c.getColumnIndexOrThrow("paid")) != 0;
                item.favorite = c.getInt(c.getColumnIndexOrThrow("favorite")) != 0;
                item.sticky = c.getInt(c.getColumnIndexOrThrow("sticky")) != 0;
                // Going through the setter turns a NULL asset id into an empty string, so equals
                // never meets a null assetId.
                item.setAssetId(text(c, "asset_id"));
                // A NULL column gives a null date. Text outside the JDBC escape format makes
                // Timestamp.valueOf throw IllegalArgumentException, which ends the whole read.
                item.pubDate = timestamp(text(c, "pub_date"));
                item.modifiedPubDate = timestamp(text(c, "modified_date"));
                item.author = text(c, "author");
                item.subType = text(c, "subtype");
                item.title = text(c, "title");
                item.description = text(c, "description");
                item.content = text(c, "content");
                item.commentsUrl = text(c, "comments_url");
                item.setIconPath(text(c, "icon_uri"));
                item.caption = text(c, "caption");
                item.uri = text(c, "uri");
                item.dfxpUri = text(c, "dfxp");
                // mediaCount and hasVideo come from parsing this text, not from columns of their
                // own.
                item.setMediaList(text(c, "media"));
                item.shareUrl = text(c, "share_url");
                item.daiAssetKey = text(c, "dai_asset_key");
                item.daiApiKey = text(c, "dai_api_key");
                items.add(item);
            }
        }
        return items;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. A NULL value
        // comes back as null.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Timestamp timestamp(String value) {
        return value == null ? null : Timestamp.valueOf(value);
    }

    /**
     * One content row. Ordering comes from compareTo, while identity depends only on contentId,
     * assetId, title and uri.
     */
    public static class ContentItem implements Comparable<ContentItem> {
        private long contentId;
        private long sectionId;
        private long subSectionId;
        private long parentId;
        private boolean paid;
        private boolean favorite;
        private boolean sticky;
        private boolean hasVideo;
        private boolean useOffset;
        /**
         * These codes are positions in TYPES: "audio" sits at index 3 and "podcast" at index 4.
         */
        public static final int TYPE_AUDIO = 3;
        public static final int TYPE_PODCAST = 4;
        private int type;
        private int priority;
        private int sortOrder;
        private int mediaCount;
        /**
         * Starts non-null, and setAssetId keeps it non-null, which equals relies on.
         */
        private String assetId = "";
        private String iconPath = "";
        private Timestamp pubDate;
        private Timestamp modifiedPubDate;
        private String author;
        private String subType;
        private String title;
        private String description;
        private String content;
        private String commentsUrl;
        private String caption;
        private String uri;
        private String dfxpUri;
        private String mediaList;
        private String shareUrl;
        private String daiAssetKey;
        private String daiApiKey;

        public long getContentId() { return contentId; }
        public void setContentId(long contentId) { this.contentId = contentId; }
        public long getSectionID() { return sectionId; }
        public void setSectionId(long sectionId) { this.sectionId = sectionId; }
        public long getSubSectionID() { return subSectionId; }
        public void setSubSectionId(long subSectionId) { this.subSectionId = subSectionId; }
        public long getParentId() { return parentId; }
        public void setParentId(long parentId) { this.parentId = parentId; }
        public boolean isPaid() { return paid; }
        public void setIsPaid(boolean paid) { this.paid = paid; }
        public boolean isFavorite() { return favorite; }
        public boolean isSticky() { return sticky; }
        public void setIsSticky(boolean sticky) { this.sticky = sticky; }
        public boolean hasVideo() { return hasVideo; }
        public void setUseOffset(boolean useOffset) { this.useOffset = useOffset; }
        public int getPriority() { return priority; }
        public void setPriority(int priority) { this.priority = priority; }
        public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
        public int getMediaCount() { return mediaCount; }
        public String getAssetId() { return assetId; }
        public void setAssetId(String assetId) { this.assetId = assetId == null ? "" : assetId; }
        public String getIconPath() { return iconPath; }
        public void setIconPath(String iconPath) { this.iconPath = iconPath == null ? "" : iconPath; }
        public Timestamp getPubDate() { return pubDate; }
        public void setPubDate(Timestamp pubDate) { this.pubDate = pubDate; }
        public Timestamp getModifiedPubDate() { return modifiedPubDate; }
        public void setModifiedPubDate(Timestamp modifiedPubDate) { this.modifiedPubDate = modifiedPubDate; }
        public String getAuthor() { return author; }
        public void setAuthor(String author) { this.author = author; }
        public String getSubType() { return subType; }
        public void setSubType(String subType) { this.subType = subType; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getCommentsUrl() { return commentsUrl; }
        public void setCommentsUrl(String commentsUrl) { this.commentsUrl = commentsUrl; }
        public String getCaption() { return caption; }
        public void setCaption(String caption) { this.caption = caption; }
        public String getUri() { return uri; }
        public void setUrl(String uri) { this.uri = uri; }
        public String getDfxpUri() { return dfxpUri; }
        public void setDfxpUrl(String dfxpUri) { this.dfxpUri = dfxpUri; }
        public String getShareUrl() { return shareUrl; }
        public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
        public String getDaiAssetKey() { return daiAssetKey; }
        public void setDaiAssetKey(String daiAssetKey) { this.daiAssetKey = daiAssetKey; }
        public String getDaiApikey() { return daiApiKey; }
        public void setDaiApiKey(String daiApiKey) { this.daiApiKey = daiApiKey; }

        /** The type code: the index of the feed's type name, 0 (story) for unknown names. */
        public int getType() { return type; }
        /**
         * indexOf returns -1 for an unknown or null name, and max lifts that to 0. For example,
         * "podcast" gives 4 and "blog" gives 0.
         */
        public void setType(String typeName) { type = Math.max(0, TYPES.indexOf(typeName)); }

        /** The media JSON array text; its length and video entries are counted from it. */
        public String getMediaList() { return mediaList; }
        /**
         * Resets the count and the flag first, so text that fails to parse leaves 0 and false
         * rather than values from an earlier list.
         */
        public void setMediaList(String mediaList) {
            this.mediaList = mediaList;
            mediaCount = 0;
            hasVideo = false;
            try {
                // Null or malformed text ends up in the catch, leaving a count of 0 and no video.
                JSONArray media = new JSONArray(mediaList);
                // The count is set before the loop. If a later entry is not an object,
                // getJSONObject throws, mediaCount keeps the full length, and hasVideo reflects
                // only the entries checked so far.
                mediaCount = media.length();
                for (int i = 0; i < mediaCount; i++) {
                    // optString gives an empty string when "type" is missing, so such an entry
                    // never counts as video. For example, [{"type":"image"},{"type":"video"}]
                    // gives a count of 2 and hasVideo true.
                    hasVideo |= "video".equals(media.getJSONObject(i).optString("type"));
                }
            } catch (JSONException | NullPointerException e) {
                // No media list
            }
        }

        /** Newest first (the publication date, else the modified date); stickies before the rest; then the feed order. */
        @Override
        public int compareTo(ContentItem other) {
            // Stickiness is checked first, so a sticky item sorts ahead of every non-sticky one
            // whatever the dates.
            if (sticky != other.sticky) {
                return sticky ? -1 : 1;
            }
            long mine = date();
            long theirs = other.date();
            // The arguments are swapped so that later dates come first. With dates 2000 and 1000
            // ms, compare(1000, 2000) is negative, so the 2000 item leads. Equal dates fall back
            // to ascending sortOrder.
            return mine != theirs ? Long.compare(theirs, mine) : Integer.compare(sortOrder, other.sortOrder);
        }

        private long date() {
            Timestamp date = pubDate != null ? pubDate : modifiedPubDate;
            // An item with neither date counts as epoch 0, so it sorts after dated items with
            // positive times.
            return date == null ? 0 : date.getTime();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ContentItem)) return false;
            ContentItem item = (ContentItem) o;
            // Compares the same four fields that hashCode hashes, so equal items hash equally.
            // Dates, type and sort order play no part.
            return contentId == item.contentId && assetId.equals(item.assetId)
                    && Objects.equals(title, item.title) && Objects.equals(uri, item.uri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(contentId, assetId, title, uri);
        }
    }
}
