/*
 * Parses the car's audio catalog into live streams and podcast categories. The two top-level
 * objects are required and throw JSONException when missing, which lets AndroidAutoDataLoader
 * reject a bad download before it saves it; the lists inside them are optional and come out empty
 * when absent.
 */
package com.calvabex.androidautodataloader.networkmodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The car's audio catalog: {"livestreams": {"title", "livestreams": [...]}, "audio": {"categories": [...]}}.
 */
public class AudioData {
    private final Livestreams mLivestreams;
    private final Audio mAudio;

    public AudioData(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // getJSONObject rather than optJSONObject, so a catalog without "livestreams" or "audio"
        // fails as a whole instead of half loading.
        mLivestreams = new Livestreams(root.getJSONObject("livestreams"));
        mAudio = new Audio(root.getJSONObject("audio"));
    }

    public Livestreams getLivestreams() { return mLivestreams; }

    public Audio getAudio() { return mAudio; }

    public static class Livestreams {
        private final String mTitle;
        private final List<Livestream> mLivestreams = new ArrayList<>();

        Livestreams(JSONObject json) {
            mTitle = json.optString("title");
            JSONArray streams = json.optJSONArray("livestreams");
            // The null check in the loop condition ends the loop at once when the array key is
            // missing, leaving the list empty.
            for (int i = 0; streams != null && i < streams.length(); i++) {
                mLivestreams.add(new Livestream(streams.optJSONObject(i)));
            }
        }

        public String getTitle() { return mTitle; }

        public List<Livestream> getLivestreams() { return mLivestreams; }
    }

    public static class Audio {
        private final List<Category> mCategories = new ArrayList<>();

        Audio(JSONObject json) {
            JSONArray categories = json.optJSONArray("categories");
            // Same pattern as the streams: a missing "categories" array gives an empty list, not
            // an error.
            for (int i = 0; categories != null && i < categories.length(); i++) {
                mCategories.add(new Category(categories.optJSONObject(i)));
            }
        }

        public List<Category> getCategories() { return mCategories; }
    }
}
