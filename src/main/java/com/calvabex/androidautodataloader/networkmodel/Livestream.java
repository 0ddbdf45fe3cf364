/*
 * Holds one live stream's name, description, Android stream URL and icon URL from the catalog
 * JSON; a missing key reads as an empty string, never null.
 */
package com.calvabex.androidautodataloader.networkmodel;

import org.json.JSONObject;

/** A live radio stream. */
public class Livestream {
    private final String mDisplayName;
    private final String mDescription;
    private final String mStreamUrlAndroid;
    private final String mIconUrl;

    Livestream(JSONObject json) {
        mDisplayName = json.optString("display_name");
        mDescription = json.optString("description");
        // An empty stream URL is kept as is; nothing here checks that the stream can play.
        mStreamUrlAndroid = json.optString("stream_url_android");
        mIconUrl = json.optString("icon_url");
    }

    public String getDisplayName() { return mDisplayName; }

    public String getDescription() { return mDescription; }

    public String getStreamUrlAndroid() { return mStreamUrlAndroid; }

    public String getIconUrl() { return mIconUrl; }
}
