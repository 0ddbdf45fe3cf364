/*
 * Holds one media file's URL and thumbnail from an episode's JSON; missing keys become empty
 * strings rather than null.
 */
package com.calvabex.androidautodataloader.networkmodel;

import org.json.JSONObject;

/** One media file of a podcast episode. */
public class MultimediaItem {
    private final String mMedia;
    private final String mThumbnail;

    MultimediaItem(JSONObject json) {
        mMedia = json.optString("media");
        mThumbnail = json.optString("thumbnail");
    }

    public String getMedia() { return mMedia; }

    public String getThumbnail() { return mThumbnail; }
}
