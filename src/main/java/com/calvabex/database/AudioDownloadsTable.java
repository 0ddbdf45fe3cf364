/*
 * Stores one row per audio URL in audio_downloads and turns rows into AudioDownloadItem objects
 * and back. The singleton runs CREATE TABLE on its first getInstance call, so every other member
 * depends on that call having happened. save works as an upsert through the URL primary key. get
 * and getAll share one cursor-reading helper. The download timestamp stays 0 until
 * AudioDownloadsModel stamps the finish time.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Table audio_downloads: one row per downloaded (or downloading) audio file, keyed by its URL.
 * Created on first use, like radio_stations.
 */
public class AudioDownloadsTable {
    /**
     * Built lazily under the class lock in getInstance. Building it is what creates the table.
     */
    private static AudioDownloadsTable sInstance;

    private static final String TABLE = "audio_downloads";
    private static final String KEY_AUDIO_URL = "audio_url";
    private static final String KEY_SECTION_ID = "section_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_THUMBNAIL_URL = "thumbnail_url";
    private static final String KEY_LOCAL_FILE_PATH = "local_file_path";
    private static final String KEY_DOWNLOAD_TIMESTAMP = "download_timestamp";
    private static final String KEY_PUB_DATE = "pub_date";
    private static final String KEY_MODIFIED_DATE = "modified_date";

    private AudioDownloadsTable() {
        // IF NOT EXISTS lets this run on every process start without failing, and existing rows
        // stay. audio_url is the primary key, which is what turns CONFLICT_REPLACE in save into a
        // replace-by-URL.
        Database.getDB().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + KEY_AUDIO_URL + " TEXT PRIMARY KEY, "
                + KEY_SECTION_ID + " INTEGER, "
                + KEY_TITLE + " TEXT, "
                + KEY_DESCRIPTION + " TEXT, "
                + KEY_THUMBNAIL_URL + " TEXT, "
                + KEY_LOCAL_FILE_PATH + " TEXT, "
                + KEY_DOWNLOAD_TIMESTAMP + " INTEGER, "
                + KEY_PUB_DATE + " INTEGER, "
                + KEY_MODIFIED_DATE + " INTEGER)");
    }

    public static synchronized AudioDownloadsTable getInstance() {
        if (sInstance == null) {
            sInstance = new AudioDownloadsTable();
        }
        return sInstance;
    }

    /** Adds or replaces the row of the item's URL. */
    public void save(AudioDownloadItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_AUDIO_URL, item.mAudioUrl);
        values.put(KEY_SECTION_ID, item.mSectionId);
        values.put(KEY_TITLE, item.mTitle);
        values.put(KEY_DESCRIPTION, item.mDescription);
        values.put(KEY_THUMBNAIL_URL, item.mThumbnailUrl);
        values.put(KEY_LOCAL_FILE_PATH, item.mLocalFilePath);
        // A freshly built item carries 0 here, which marks the download as still running.
        values.put(KEY_DOWNLOAD_TIMESTAMP, item.mDownloadTimestamp);
        // A null publication date is written as 0, so reading it back gives Timestamp(0) rather
        // than null. The constructor already maps null to Timestamp(0) as well.
        values.put(KEY_PUB_DATE, item.mPubDate == null ? 0 : item.mPubDate.getTime());
        // The modified date keeps SQL NULL instead, and getAll turns that back into null.
        values.put(KEY_MODIFIED_DATE, item.mModifiedDate == null ? null : item.mModifiedDate.getTime());
        // Saving a URL that already has a row drops the old row and inserts this one. That is how
        // the second save in AudioDownloadsModel, after the download finishes, updates the
        // timestamp.
        Database.getDB().insertWithOnConflict(TABLE, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String audioUrl) {
        // A URL with no row deletes nothing and raises no error.
        Database.getDB().delete(TABLE, KEY_AUDIO_URL + "=?", new String[]{audioUrl});
    }

    public ArrayList<AudioDownloadItem> getAll() {
        return getAll(null, null);
    }

    /** The row of the URL, null when there is none. */
    public AudioDownloadItem get(String audioUrl) {
        // The primary key allows at most one match, so the first element is the whole result.
        ArrayList<AudioDownloadItem> items = getAll(KEY_AUDIO_URL + "=?", new String[]{audioUrl});
        return items.isEmpty() ? null : items.get(0);
    }

    private ArrayList<AudioDownloadItem> getAll(String selection, String[] selectionArgs) {
        ArrayList<AudioDownloadItem> items = new ArrayList<>();
        // Null selection and arguments return every row, in no defined order. try-with-resources
        // closes the cursor even when a column lookup throws.
        try (Cursor cursor = Database.getDB().query(TABLE, null, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                AudioDownloadItem item = new AudioDownloadItem();
                item.mAudioUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_AUDIO_URL));
                item.mSectionId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SECTION_ID));
                item.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE));
                item.mDescription = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DESCRIPTION));
                item.mThumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_THUMBNAIL_URL));
                item.mLocalFilePath = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOCAL_FILE_PATH));
                item.mDownloadTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_DOWNLOAD_TIMESTAMP));
                item.mPubDate = new Timestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_PUB_DATE)));
                int modified = cursor.getColumnIndexOrThrow(KEY_MODIFIED_DATE);
                // The isNull check keeps a stored NULL as null instead of turning it into
                // Timestamp(0).
                item.mModifiedDate = cursor.isNull(modified) ? null : new Timestamp(cursor.getLong(modified));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Holds one row. The fields are package-visible so the table code can read and fill them
     * directly.
     */
    public static class AudioDownloadItem {
        String mAudioUrl;
        long mSectionId;
        String mTitle;
        String mDescription;
        String mThumbnailUrl;
        String mLocalFilePath;
        long mDownloadTimestamp;
        Timestamp mPubDate;
        Timestamp mModifiedDate;

        /**
         * Used by getAll, which assigns every field itself.
         */
        public AudioDownloadItem() {
        }

        public AudioDownloadItem(String audioUrl, long sectionId, String title, String description,
                                 String thumbnailUrl, String localFilePath, Timestamp pubDate, Timestamp modifiedDate) {
            mAudioUrl = audioUrl;
            mSectionId = sectionId;
            mTitle = title;
            mDescription = description;
            mThumbnailUrl = thumbnailUrl;
            mLocalFilePath = localFilePath;
            // A null publication date becomes epoch 0, so getPubDate never returns null for items
            // built here.
            mPubDate = pubDate == null ? new Timestamp(0) : pubDate;
            mModifiedDate = modifiedDate;
        }

        public String getAudioUrl() { return mAudioUrl; }
        public long getSectionId() { return mSectionId; }
        public String getTitle() { return mTitle; }
        public String getDescription() { return mDescription; }
        public String getThumbnailUrl() { return mThumbnailUrl; }
        public String getLocalFilePath() { return mLocalFilePath; }
        public long getDownloadTimestamp() { return mDownloadTimestamp; }
        /**
         * The only setter. AudioDownloadsModel stamps the finish time on the same object and saves
         * it again.
         */
        public void setDownloadTimestamp(long downloadTimestamp) { mDownloadTimestamp = downloadTimestamp; }
        public Timestamp getPubDate() { return mPubDate; }
        public Timestamp getModifiedDate() { return mModifiedDate; }
    }
}
