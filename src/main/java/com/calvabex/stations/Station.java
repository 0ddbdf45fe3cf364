/*
 * Holds one entry of the station feed plus a favourite order that the feed never sends. fromJson
 * fills every feed field and leaves the order at 0, so a freshly parsed station is not a favourite
 * until StationsModel copies a stored order onto it or sets one. The genres array is flattened
 * into one comma-joined string, which StationsModel splits for the genre filter and matches
 * against when filtering stations.
 */
package com.calvabex.stations;

import org.json.JSONArray;
import org.json.JSONObject;

/** A radio station of the station list; a favourite order of 1 or more marks a favourite. */
public class Station {
    private String mHandleId;
    /**
     * Filled from the feed key "pub_id"; StationsModel compares it with the current publication id
     * to decide which station must be a favourite.
     */
    private int mWhizId;
    private String mStationName;
    private String mDisplayName;
    private String mDescription;
    private String mPhone;
    private String mTriton;
    private String mIconUrl;
    /**
     * Genre names joined by commas with no spaces, e.g. ["Rock ", " Pop"] becomes "Rock,Pop"; an
     * empty or absent array gives "".
     */
    private String mGenresList;
    private String mLocation;
    private String mStreamUrl;
    private String mStreamUrlAndroid;
    /**
     * Stays 0 for a station that is not a favourite; favourites are numbered from 1 upward, and a
     * lower number sorts earlier.
     */
    private long mFavoriteOrder;

    public Station() {
    }

    /** One entry of the station feed; "genres" is a list of names. */
    static Station fromJson(JSONObject json) {
        Station station = new Station();
        // optString and optInt never throw on a missing key: an absent string field becomes "" and
        // an absent "pub_id" becomes 0.
        station.mHandleId = json.optString("handle_id");
        station.mWhizId = json.optInt("pub_id");
        station.mStationName = json.optString("station_name");
        station.mDisplayName = json.optString("display_name");
        station.mDescription = json.optString("description");
        station.mPhone = json.optString("phone");
        station.mTriton = json.optString("triton");
        station.mIconUrl = json.optString("icon_url");
        // optJSONArray gives null when "genres" is missing or is not an array; the loop condition
        // checks for null, so such a station gets "".
        JSONArray genres = json.optJSONArray("genres");
        StringBuilder genresList = new StringBuilder();
        for (int i = 0; genres != null && i < genres.length(); i++) {
            // The comma goes before every name except the first, so a blank name still leaves its
            // comma, e.g. ["Rock", ""] gives "Rock,".
            if (i > 0) genresList.append(',');
            genresList.append(genres.optString(i).trim());
        }
        station.mGenresList = genresList.toString();
        station.mLocation = json.optString("location");
        station.mStreamUrl = json.optString("stream_url");
        station.mStreamUrlAndroid = json.optString("stream_url_android");
        return station;
    }

    public String getHandleId() { return mHandleId; }
    public void setHandleId(String handleId) { mHandleId = handleId; }
    public int getWhizId() { return mWhizId; }
    public void setWhizId(int whizId) { mWhizId = whizId; }
    public String getStationName() { return mStationName; }
    public void setStationName(String stationName) { mStationName = stationName; }
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getPhone() { return mPhone; }
    public void setPhone(String phone) { mPhone = phone; }
    public String getTritonAsString() { return mTriton; }
    public void setTriton(String triton) { mTriton = triton; }
    public String getIconUrl() { return mIconUrl; }
    public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
    public String getGenresListAsString() { return mGenresList; }
    public void setGenresList(String genresList) { mGenresList = genresList; }
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }
    public String getStreamUrl() { return mStreamUrl; }
    public void setStreamUrl(String streamUrl) { mStreamUrl = streamUrl; }
    public String getStreamUrlAndroid() { return mStreamUrlAndroid; }
    public void setStreamUrlAndroid(String streamUrlAndroid) { mStreamUrlAndroid = streamUrlAndroid; }
    public long getFavoriteOrder() { return mFavoriteOrder; }
    public void setFavoriteOrder(long favoriteOrder) { mFavoriteOrder = favoriteOrder; }
}
