/*
 * Stores radio stations in a single SQLite table keyed by handle id and reads them back as Station
 * objects. The one shared instance creates the table on first use, so getInstance must be called
 * before any insert, update or query. Rows are written field by field by add and rebuilt by the
 * private getAll, which backs both the full listing and the favorites filter. Every database call
 * catches its own exception and prints it, so callers see a false result, an empty list or nothing
 * at all instead of an error.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvabex.stations.Station;

import java.util.ArrayList;

public class StationsTable {
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static StationsTable singleTonStationsTable;

    /**
     * Table and column names shared by the schema, the writes and the cursor reads; renaming one
     * here changes all three together.
     */
    private final String STATIONS_TABLE = "radio_stations";
    private final String KEY_HANDLE_ID = "handle_id";
    private final String KEY_PUB_ID = "pub_id";
    private final String KEY_STATION_NAME = "station_name";
    private final String KEY_DISPLAY_NAME = "display_name";
    private final String KEY_DESCRIPTION = "description";
    private final String KEY_PHONE = "phone";
    private final String KEY_TRITON = "triton";
    private final String KEY_ICON_URL = "icon_url";
    private final String KEY_GENRES_LIST = "genres_list";
    private final String KEY_LOCATION = "location";
    private final String KEY_STREAM_URL = "stream_url";
    private final String KEY_STREAM_URL_ANDROID = "stream_url_android";
    private final String KEY_USER_FAVORITE = "user_favorite";

    /**
     * Private so that the table-creating constructor runs only through getInstance.
     */
    private StationsTable(){
        createTable();
    }

    public static StationsTable getInstance() {
        if(singleTonStationsTable == null) {
            singleTonStationsTable = new StationsTable();
        }
        return singleTonStationsTable;
    }

    /**
     * IF NOT EXISTS makes repeated runs harmless. Handle id is the primary key, so a second
     * station with the same handle id cannot become a second row.
     */
    private void createTable() {
        try {
            Database.getDB().execSQL("CREATE TABLE IF NOT EXISTS " + STATIONS_TABLE
                    + " ("
                    + KEY_HANDLE_ID + " TEXT, "
                    + KEY_PUB_ID + " INTEGER, "
                    + KEY_STATION_NAME + " TEXT, "
                    + KEY_DISPLAY_NAME + " TEXT, "
                    + KEY_DESCRIPTION + " TEXT, "
                    + KEY_PHONE + " TEXT, "
                    + KEY_TRITON + " TEXT, "
                    + KEY_ICON_URL + " TEXT, "
                    + KEY_GENRES_LIST + " TEXT, "
                    + KEY_LOCATION + " TEXT, "
                    + KEY_STREAM_URL + " TEXT, "
                    + KEY_STREAM_URL_ANDROID + " TEXT, "
                    + KEY_USER_FAVORITE + " INTEGER, "
                    + "PRIMARY KEY (" + KEY_HANDLE_ID + ")"
                    + ") ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the favorite value of the row whose handle id matches. It returns true only when at
     * least one row changed, so an unknown handle id or a database error both give false. The
     * favorites query treats values of 1 or more as favorites, so 0 takes a station out of that
     * list.
     */
    public boolean updateUserFavorite(String station_handle_id, long userFavorite) {
        ContentValues values = new ContentValues(1);
        values.put(KEY_USER_FAVORITE, userFavorite);
        try {
            long result = Database.getDB().update(STATIONS_TABLE, values, KEY_HANDLE_ID + "=?", new String[]{station_handle_id});
            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each Station getter to its column; the triton and genres values are stored through
     * their string forms and read back later as strings. The favorite order fills the same column
     * that updateUserFavorite changes.
     */
    public void add(Station station) {
        ContentValues values = new ContentValues();
        values.put(KEY_HANDLE_ID, station.getHandleId());
        values.put(KEY_PUB_ID, station.getWhizId());
        values.put(KEY_STATION_NAME, station.getStationName());
        values.put(KEY_DISPLAY_NAME, station.getDisplayName());
        values.put(KEY_DESCRIPTION, station.getDescription());
        values.put(KEY_PHONE, station.getPhone());
        values.put(KEY_TRITON, station.getTritonAsString());
        values.put(KEY_ICON_URL, station.getIconUrl());
        values.put(KEY_GENRES_LIST, station.getGenresListAsString());
        values.put(KEY_LOCATION, station.getLocation());
        values.put(KEY_STREAM_URL, station.getStreamUrl());
        values.put(KEY_STREAM_URL_ANDROID, station.getStreamUrlAndroid());
        values.put(KEY_USER_FAVORITE, station.getFavoriteOrder());
        try {
            Database.getDB().insert(STATIONS_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows whose favorite value is 1 or more; a station saved with 0 is left out.
     */
    public ArrayList<Station> getAllUserFavorites() {
        String selection = KEY_USER_FAVORITE +">=1";
        return getAll(selection);

    }

    public ArrayList<Station> getAll() {
        return getAll(null);

    }

    /**
     * A null selection returns every row. The list is sized from the cursor count, and each column
     * is looked up by name, so the order of columns in the schema does not matter.
     */
    private ArrayList<Station> getAll(String selection){
        ArrayList<Station> stations;
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query(STATIONS_TABLE, null, selection, null, null, null, null);
            // moveToFirst is false when there are no rows, which falls through to the empty list
            // below.
            if (cursor != null && cursor.moveToFirst()) {
                stations = new ArrayList<>(cursor.getCount());
                do {
                    Station station = new Station();
                    station.setHandleId(cursor.getString(cursor.getColumnIndex(KEY_HANDLE_ID)));
                    station.setWhizId(cursor.getInt(cursor.getColumnIndex(KEY_PUB_ID)));
                    station.setStationName(cursor.getString(cursor.getColumnIndex(KEY_STATION_NAME)));
                    station.setDisplayName(cursor.getString(cursor.getColumnIndex(KEY_DISPLAY_NAME)));
                    station.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
                    station.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PHONE)));
                    station.setTriton(cursor.getString(cursor.getColumnIndex(KEY_TRITON)));
                    station.setIconUrl(cursor.getString(cursor.getColumnIndex(KEY_ICON_URL)));
                    station.setGenresList(cursor.getString(cursor.getColumnIndex(KEY_GENRES_LIST)));
                    station.setLocation(cursor.getString(cursor.getColumnIndex(KEY_LOCATION)));
                    station.setStreamUrl(cursor.getString(cursor.getColumnIndex(KEY_STREAM_URL)));
                    station.setStreamUrlAndroid(cursor.getString(cursor.getColumnIndex(KEY_STREAM_URL_ANDROID)));
                    station.setFavoriteOrder(cursor.getLong(cursor.getColumnIndex(KEY_USER_FAVORITE)));
                    stations.add(station);
                } while (cursor.moveToNext());
                return stations;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, on an empty result and after an exception, so the cursor is always
            // closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached when there are no rows or the query failed; callers get an empty list, never
        // null.
        return new ArrayList<>(0);
    }

    /**
     * A null where clause removes every row but keeps the table.
     */
    public void deleteAll() {
        try {
            Database.getDB().delete(STATIONS_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
