/*
 * Keeps one process-wide SQLite connection for the feed database and writes section and content
 * rows through it. initDatabase must run first: it records the database directory, reads the
 * schema version from resources and builds the helper, whose constructor opens the writable
 * database into the static handle. getDB reopens the file directly whenever that handle is
 * missing, closed or read-only. saveSections and saveContent each put their inserts in one
 * transaction on the shared handle, and a schema version change drops and recreates the tables,
 * then notifies the registered listener.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    /**
     * Shared handle set by initDB and getDB; both save methods use it without a null check, so
     * initDatabase must have run before them.
     */
    private static SQLiteDatabase mDatabase;
    private static final String DB_NAME = "FeedDatabase.db";
    /**
     * Database directory ending in a slash, set only by initDatabase; getDB appends DB_NAME to it,
     * so it is null until initDatabase runs.
     */
    private static String DB_PATH;
    /**
     * onUpgrade calls this without a null check, so the listener has to be set before initDatabase
     * whenever the resource version can differ from the stored one.
     */
    private static DatabaseChangeListener mDatabaseChangeListener;

    public interface DatabaseChangeListener {
        void onDatabaseChanged();
    }

    /**
     * Only initDatabase calls this; the helper object itself is not kept, only the database that
     * initDB opens through it.
     */
    private Database(Context context, int dbVersion) {
        super(context, DB_NAME, null, dbVersion);
        initDB();
    }

    public void onCreate(SQLiteDatabase database) throws SQLException {
        new ContentTable().createContentTable(database);
        new SectionTable().createSectionTable(database);
        new ProductsTable().createProductsTable(database);
    }

    /**
     * Any version difference drops all four tables, so saved content is lost as well as cached
     * content; onCreate then rebuilds the tables through the table classes.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS content");
            db.execSQL("DROP TABLE IF EXISTS saved_content");
            db.execSQL("DROP TABLE IF EXISTS category");
            db.execSQL("DROP TABLE IF EXISTS productCodes");
            onCreate(db);
            // Runs inside the open call, so the listener fires on whichever thread called
            // initDatabase, before the constructor returns.
            mDatabaseChangeListener.onDatabaseChanged();
        }
    }

    /**
     * A second call is a no-op once the handle is set; the version number comes from resources, so
     * raising that integer is what triggers onUpgrade.
     */
    public static void initDatabase(Context context) {
        if (mDatabase == null) {
            DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
            int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
            new Database(context, dbVersion);
        }
    }

    /**
     * getWritableDatabase is what runs onCreate or onUpgrade; if it throws, the last step tries it
     * once more, and a second failure propagates out of the constructor.
     */
    private void initDB() {
        try {
            mDatabase = getWritableDatabase();
            if (mDatabase == null) {
                // mDatabase is null here, so getDB opens the file at DB_PATH directly.
                mDatabase = Database.getDB();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDatabase == null) {
            mDatabase = getWritableDatabase();
        }
    }

    /**
     * openDatabase is called without a create flag, so the file must already exist; if opening
     * fails, the stale or null handle is returned unchanged.
     */
    public static SQLiteDatabase getDB() {
        try {
            if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly()) {
                mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDatabase;
    }

    /**
     * Returns the same list at once, before any row is written; the thread reads that list, so
     * callers should not modify it afterwards, and there is no signal when saving ends.
     */
    public static ArrayList<SectionTable.Section> saveSectionsAsync( final ArrayList<SectionTable.Section> sectionList) {
        Thread saveSectionThread = new Thread("SaveSections()") {
            @Override
            public void run() {
                saveSections(sectionList);
            }
        };
        saveSectionThread.start();
        return sectionList;
    }

    /**
     * All old sections are deleted and the cache flag cleared before the transaction begins, so an
     * insert failure leaves the section table without the old rows and the flag false.
     */
    public static void saveSections(ArrayList<SectionTable.Section> sectionList) {
        try {
            SectionTable table = new SectionTable();
            table.deleteAllSections();
            UserPrefs.setCacheAvailable(false);
            int s = 0;
            mDatabase.beginTransaction();
            int size = sectionList.size();
            while (s < size) {
                ContentValues v = new ContentValues();
                v.put("_id", sectionList.get(s).getSectionId());
                v.put("parent_id", sectionList.get(s).getParentId());
                v.put("name", sectionList.get(s).getSectionName());
                v.put("atype", sectionList.get(s).getSectionAType());
                v.put("label", sectionList.get(s).getSectionLabel());
                v.put("source_uri",sectionList.get(s).getSourceUri());
                // order is quoted because it is an SQL keyword; both order and favorite_order take
                // the list index, so the third section gets 2 for each.
                v.put("\"order\"", s);
                v.put("favorite", sectionList.get(s).isFavorite());
                v.put("favorite_order", s);
                v.put("product_code", sectionList.get(s).getProductCode());
                v.put("device", sectionList.get(s).getDevice());
                v.put("use_feature_story", sectionList.get(s).getUseFeatureStory());
                v.put("inline_ad_frequency", sectionList.get(s).getInlineAdFrequency());
                v.put("parser_type", sectionList.get(s).getParserType());
                v.put("dfp_banner_ad", sectionList.get(s).getDfpBannerAd());
                v.put("dfp_banner_ad_json", sectionList.get(s).getBannerAds());
                v.put("native_ads", sectionList.get(s).getNativeAds());
                v.put("dfp_interstitial_ad_json", sectionList.get(s).getInterstitialAds());
                v.put("dfp_fullpage_ad_portrait", sectionList.get(s).getDfpFullPageAdPortrait());
                v.put("dfp_fullpage_ad_landscape", sectionList.get(s).getDfpFullPageAdLandscape());
                v.put("dfp_article_ad_landscape", sectionList.get(s).getDfpArticleAdLandscape());
                v.put("dfp_article_ad_portrait", sectionList.get(s).getDfpArticleAdPortrait());
                v.put("preroll_url_phone", sectionList.get(s).getPrerollAdUrl());
                v.put("icon_url", sectionList.get(s).getIconUrl());
                v.put("video_chat_info", sectionList.get(s).getVideoChatInfo());
                v.put("extra_info", sectionList.get(s).getExtraInfo());
                table.addSection(mDatabase, v);
                s++;
            }
            mDatabase.setTransactionSuccessful();
            // The flag becomes true only after every row was added and the transaction marked
            // successful; an empty list leaves it false.
            if (sectionList.size() > 0 && s > 0) {
                UserPrefs.setCacheAvailable(true);
            }
            try {
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            System.gc();
            throw th;
        }
        System.gc();
    }
    /**
     * Adds rows without deleting existing content; returns true only when every item reached
     * addContent without an exception and the transaction was marked successful.
     */
    public static boolean saveContent(ArrayList<ContentTable.ContentItem> items) {
        boolean saved = false;
        try {
            ContentTable.ContentItem item;
            ContentValues contentValues;
            mDatabase.beginTransaction();
            ContentTable contentDBHelper = new ContentTable();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                item = items.get(i);
                contentValues = new ContentValues();
                contentValues.put("_id", Long.valueOf(item.getContentId()));
                contentValues.put("category_id", Long.valueOf(item.getSectionID()));
                contentValues.put("sub_category_id", Long.valueOf(item.getSubSectionID()));
                contentValues.put("paid", Boolean.valueOf(item.isPaid()));
                contentValues.put("asset_id", item.getAssetId());
                // Null dates leave their columns out of the values, so those columns keep whatever
                // the table gives them by default.
                if (item.getPubDate() != null) {
                    contentValues.put("pub_date", item.getPubDate().toString());
                }
                if (item.getModifiedPubDate() != null) {
                    contentValues.put("modified_date", item.getModifiedPubDate().toString());
                }
                contentValues.put("author", item.getAuthor());
                contentValues.put("type", Integer.valueOf(item.getType()));
                contentValues.put("subtype", item.getSubType());
                contentValues.put("title", item.getTitle());
                contentValues.put("description", item.getDescription());
                contentValues.put("content", item.getContent());
                contentValues.put("comments_url", item.getCommentsUrl());
                contentValues.put("icon_uri", item.getIconPath());
                contentValues.put("caption", item.getCaption());
                contentValues.put("uri", item.getUri());
                contentValues.put("dfxp", item.getDfxpUri());
                contentValues.put("parent_id", Long.valueOf(item.getParentId()));
                contentValues.put("favorite", Boolean.valueOf(item.isFavorite()));
                contentValues.put("sticky", Boolean.valueOf(item.isSticky()));
                contentValues.put("priority", Integer.valueOf(item.getPriority()));
                // sort_order is the index in this call's list, so the first item gets 0 regardless
                // of rows already stored.
                contentValues.put("sort_order", Integer.valueOf(i));
                contentValues.put("media", item.getMediaList());
                contentValues.put("mediaCount", Integer.valueOf(item.getMediaCount()));
                contentValues.put("hasVideo", Boolean.valueOf(item.hasVideo()));
                contentValues.put("share_url", item.getShareUrl());
                contentValues.put("dai_asset_key", item.getDaiAssetKey());
                contentValues.put("dai_api_key", item.getDaiApikey());
                contentDBHelper.addContent(getDB(), contentValues);
            }
            mDatabase.setTransactionSuccessful();
            saved = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return saved;
    }

    /**
     * Static, so one listener serves the whole process and each call replaces the previous one.
     */
    public static void setDatabaseChangeListener(DatabaseChangeListener listener) {
        Database.mDatabaseChangeListener = listener;
    }

}
