/*
 * Creates the category table, loads sections into it and reads them back as Section objects
 * ordered by the quoted "order" column. Beyond the full read, it runs single-column lookups by _id
 * for the last content download time and the video chat info. It also writes that time and lists
 * the favourite section ids in favorite_order. Inserts use a passed-in SQLiteDatabase, and
 * everything else goes through Database.getDB().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Table "category": the sections of the section feed, in feed order.
 */
public class SectionTable {
    private static final String TABLE = "category";

    public void createSectionTable(SQLiteDatabase db) {
        // ORDER is an SQL keyword, so this column name must stay double-quoted here and in every
        // query. _id is neither a key nor unique. last_updated starts at 0, meaning never
        // downloaded, until setLastUpdated writes it.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER, parent_id INTEGER, \"order\" INTEGER, favorite_order INTEGER, "
                + "inline_ad_frequency INTEGER, favorite INTEGER, use_feature_story INTEGER, name TEXT, atype TEXT, label TEXT, "
                + "source_uri TEXT, product_code TEXT, device TEXT, parser_type TEXT, dfp_banner_ad TEXT, dfp_banner_ad_json TEXT, "
                + "native_ads TEXT, dfp_interstitial_ad_json TEXT, dfp_fullpage_ad_portrait TEXT, dfp_fullpage_ad_landscape TEXT, "
                + "dfp_article_ad_landscape TEXT, dfp_article_ad_portrait TEXT, preroll_url_phone TEXT, icon_url TEXT, "
                + "video_chat_info TEXT, extra_info TEXT, last_updated INTEGER DEFAULT 0)");
    }

    public void deleteAllSections() {
        // Clears every row, last_updated included, so sections added afterwards start again at 0.
        Database.getDB().delete(TABLE, null, null);
    }

    public void addSection(SQLiteDatabase db, ContentValues values) {
        // Unlike addContent in ContentTable, this uses insert, which reports failure by returning
        // -1 instead of throwing.
        db.insert(TABLE, null, values);
    }

    /** Every section in feed order. */
    public ArrayList<Section> getAllSections() {
        ArrayList<Section> sections = new ArrayList<>();
        // The ORDER BY names the quoted column. Unquoted, order would be read as the keyword and
        // the query would fail.
        try (Cursor c = Database.getDB().query(TABLE, null, null, null, null, null, "\"order\"")) {
            while (c.moveToNext()) {
                Section s = new Section();
                // _id, parent_id and inline_ad_frequency are read as int to match Section's int
                // fields.
                s.setSectionId(c.getInt(c.getColumnIndexOrThrow("_id")));
                s.setParentId(c.getInt(c.getColumnIndexOrThrow("parent_id")));
                // Any non-zero stored value counts as true.
                s.setFavorite(c.getInt(c.getColumnIndexOrThrow("favorite")) != 0);
                s.setUseFeatureStory(c.getInt(c.getColumnIndexOrThrow("use_feature_story")) != 0);
                s.setInlineAdFrequency(c.getInt(c.getColumnIndexOrThrow("inline_ad_frequency")));
                s.setSectionName(text(c, "name"));
                s.setSectionAType(text(c, "atype"));
                s.setSectionLabel(text(c, "label"));
                s.setSourceUri(text(c, "source_uri"));
                s.setProductCode(text(c, "product_code"));
                s.setDevice(text(c, "device"));
                s.setParserType(text(c, "parser_type"));
                s.setDfpBannerAd(text(c, "dfp_banner_ad"));
                s.setBannerAds(text(c, "dfp_banner_ad_json"));
                s.setNativeAds(text(c, "native_ads"));
                s.setInterstitialAds(text(c, "dfp_interstitial_ad_json"));
                // These four ad fields have no setters, so they are assigned directly. Section is
                // nested in this class, which gives this code access to its private fields.
                s.dfpFullPageAdPortrait = text(c, "dfp_fullpage_ad_portrait");
                s.dfpFullPageAdLandscape = text(c, "dfp_fullpage_ad_landscape");
                s.dfpArticleAdLandscape = text(c, "dfp_article_ad_landscape");
                s.dfpArticleAdPortrait = text(c, "dfp_article_ad_portrait");
                s.setPrerollAdUrl(text(c, "preroll_url_phone"));
                s.setIconUrl(text(c, "icon_url"));
                s.setVideoChatInfo(text(c, "video_chat_info"));
                s.setExtraInfo(text(c, "extra_info"));
                sections.add(s);
            }
        }
        return sections;
    }

    private static String text(Cursor c, String column) {
        // Throws IllegalArgumentException when the column is absent. A NULL value comes back as
        // null.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** Epoch ms of the last content download of the section, 0 when never. */
    public long getLastUpdated(int sectionId) {
        // _id is not unique, so several rows may match, and moveToFirst takes whichever the query
        // returns first.
        try (Cursor c = Database.getDB().rawQuery("SELECT last_updated FROM " + TABLE + " WHERE _id = ?",
                new String[]{String.valueOf(sectionId)})) {
            // 0 covers both a section that does not exist and one that has never been updated.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void setLastUpdated(int sectionId, long time) {
        ContentValues v = new ContentValues();
        v.put("last_updated", time);
        // Updates every row with that _id. For an unknown id nothing is changed or inserted, so
        // getLastUpdated keeps returning 0.
        Database.getDB().update(TABLE, v, "_id = ?", new String[]{String.valueOf(sectionId)});
    }

    /** Ids of the sections the feed marks as favourites, null when there are none. */
    public List<Integer> getDefaultFavoriteSectionIds() {
        List<Integer> ids = new ArrayList<>();
        // Sorted by favorite_order, the feed's favourite ranking, not by the section order used in
        // getAllSections.
        try (Cursor c = Database.getDB().rawQuery("SELECT _id FROM " + TABLE + " WHERE favorite = 1 ORDER BY favorite_order", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        // Returns null instead of an empty list, so callers must check for null before iterating.
        return ids.isEmpty() ? null : ids;
    }

    public String getVideoChatInfo(int sectionId) {
        try (Cursor c = Database.getDB().rawQuery("SELECT video_chat_info FROM " + TABLE + " WHERE _id = ?",
                new String[]{String.valueOf(sectionId)})) {
            // Null both when the section does not exist and when its column holds NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * One section row: ids, display names, source and parser settings, and ad settings, all kept
     * as the stored text or numbers.
     */
    public static class Section {
        private int sectionId;
        private int parentId;
        private boolean favorite;
        private boolean useFeatureStory;
        private int inlineAdFrequency;
        private String productCode;
        private String sectionName;
        private String sectionLabel;
        private String sectionAType;
        private String parserType;
        private String sourceUri;
        private String iconUrl;
        private String device;
        private String videoChatInfo;
        private String extraInfo;
        private String dfpBannerAd;
        private String prerollAdUrl;
        private String bannerAds;
        private String nativeAds;
        private String interstitialAds;
        private String dfpFullPageAdPortrait;
        private String dfpFullPageAdLandscape;
        private String dfpArticleAdLandscape;
        private String dfpArticleAdPortrait;

        public int getSectionId() { return sectionId; }
        public void setSectionId(int sectionId) { this.sectionId = sectionId; }
        public int getParentId() { return parentId; }
        public void setParentId(int parentId) { this.parentId = parentId; }
        public boolean isFavorite() { return favorite; }
        public void setFavorite(boolean favorite) { this.favorite = favorite; }
        /**
         * Named with get rather than is, unlike isFavorite.
         */
        public boolean getUseFeatureStory() { return useFeatureStory; }
        public void setUseFeatureStory(boolean useFeatureStory) { this.useFeatureStory = useFeatureStory; }
        public int getInlineAdFrequency() { return inlineAdFrequency; }
        public void setInlineAdFrequency(int inlineAdFrequency) { this.inlineAdFrequency = inlineAdFrequency; }
        public String getProductCode() { return productCode; }
        public void setProductCode(String productCode) { this.productCode = productCode; }
        public String getSectionName() { return sectionName; }
        public void setSectionName(String sectionName) { this.sectionName = sectionName; }
        public String getSectionLabel() { return sectionLabel; }
        public void setSectionLabel(String sectionLabel) { this.sectionLabel = sectionLabel; }
        public String getSectionAType() { return sectionAType; }
        public void setSectionAType(String sectionAType) { this.sectionAType = sectionAType; }
        public String getParserType() { return parserType; }
        public void setParserType(String parserType) { this.parserType = parserType; }
        public String getSourceUri() { return sourceUri; }
        public void setSourceUri(String sourceUri) { this.sourceUri = sourceUri; }
        public String getIconUrl() { return iconUrl; }
        public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
        public String getDevice() { return device; }
        public void setDevice(String device) { this.device = device; }
        public String getVideoChatInfo() { return videoChatInfo; }
        public void setVideoChatInfo(String videoChatInfo) { this.videoChatInfo = videoChatInfo; }
        public String getExtraInfo() { return extraInfo; }
        public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
        public String getDfpBannerAd() { return dfpBannerAd; }
        public void setDfpBannerAd(String dfpBannerAd) { this.dfpBannerAd = dfpBannerAd; }
        public String getPrerollAdUrl() { return prerollAdUrl; }
        public void setPrerollAdUrl(String prerollAdUrl) { this.prerollAdUrl = prerollAdUrl; }
        public String getBannerAds() { return bannerAds; }
        public void setBannerAds(String bannerAds) { this.bannerAds = bannerAds; }
        public String getNativeAds() { return nativeAds; }
        public void setNativeAds(String nativeAds) { this.nativeAds = nativeAds; }
        public String getInterstitialAds() { return interstitialAds; }
        public void setInterstitialAds(String interstitialAds) { this.interstitialAds = interstitialAds; }
        public String getDfpFullPageAdPortrait() { return dfpFullPageAdPortrait; }
        public String getDfpFullPageAdLandscape() { return dfpFullPageAdLandscape; }
        public String getDfpArticleAdLandscape() { return dfpArticleAdLandscape; }
        public String getDfpArticleAdPortrait() { return dfpArticleAdPortrait; }
    }
}
