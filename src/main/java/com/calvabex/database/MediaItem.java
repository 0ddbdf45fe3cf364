package com.calvabex.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One entry of a content item's media list: its "media" URL, "thumbnail" and "caption". */
public class MediaItem {
    private final String mMediaUrl;
    private final String mThumbnail;
    private final String mCaption;

    private MediaItem(JSONObject json) {
        mMediaUrl = json.optString("media");
        mThumbnail = json.optString("thumbnail");
        mCaption = json.optString("caption");
    }

    /** The entry at the index, null when the list has none there. */
    public static MediaItem fromJsonArray(String jsonArray, int index) {
        if (jsonArray == null) return null;
        try {
            JSONObject json = new JSONArray(jsonArray).optJSONObject(index);
            return json == null ? null : new MediaItem(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getMediaUrl() { return mMediaUrl; }

    public String getThumbnail() { return mThumbnail; }

    public String getCaption() { return mCaption; }
}
