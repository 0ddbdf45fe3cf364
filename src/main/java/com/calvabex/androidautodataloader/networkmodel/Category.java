/*
 * Builds a category from its JSON and keeps only episodes that have at least one media file, so
 * every entry of getContent has a non-empty media list.
 */
package com.calvabex.androidautodataloader.networkmodel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A podcast category and its episodes; episodes without media are left out. */
public class Category {
    private final String mLabel;
    private final String mDescription;
    private final String mIconUri;
    private final List<Content> mContent = new ArrayList<>();

    Category(JSONObject json) {
        mLabel = json.optString("label");
        mDescription = json.optString("description");
        mIconUri = json.optString("icon_uri");
        JSONArray content = json.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            Content item = new Content(content.optJSONObject(i));
            // An episode whose "multimedia" is missing or empty is dropped here, e.g. three
            // entries with one lacking media give a content list of two.
            if (!item.getMultimedia().isEmpty()) mContent.add(item);
        }
    }

    public String getLabel() { return mLabel; }

    public String getDescription() { return mDescription; }

    public String getIconUri() { return mIconUri; }

    public List<Content> getContent() { return mContent; }
}
