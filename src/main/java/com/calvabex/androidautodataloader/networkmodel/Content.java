/*
 * Holds one episode's title, description and media files from its JSON; a missing "multimedia"
 * array gives an empty list, which Category uses to leave the episode out.
 */
package com.calvabex.androidautodataloader.networkmodel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A podcast episode with its media files. */
public class Content {
    private final String mTitle;
    private final String mDescription;
    private final List<MultimediaItem> mMultimedia = new ArrayList<>();

    Content(JSONObject json) {
        mTitle = json.optString("title");
        mDescription = json.optString("description");
        JSONArray multimedia = json.optJSONArray("multimedia");
        // Every array entry becomes an item, so the list keeps the feed's order.
        for (int i = 0; multimedia != null && i < multimedia.length(); i++) {
            mMultimedia.add(new MultimediaItem(multimedia.optJSONObject(i)));
        }
    }

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }

    public List<MultimediaItem> getMultimedia() { return mMultimedia; }
}
