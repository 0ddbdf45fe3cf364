/*
 * Stand-in for the legacy Google Analytics library (play-services-analytics), which is not served
 * here: makes trackers and records every hit they send, in the order sent. Its collection service
 * is shut down, so hits go nowhere else.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final String mClientId = UUID.randomUUID().toString();
    private final List<Map<String, String>> mHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId, mClientId);
    }

    synchronized void record(Map<String, String> hit) {
        mHits.add(hit);
    }

    /** The hits sent so far by every tracker. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mHits);
    }
}
