/*
 * Stand-in for the legacy Google Analytics tracker (see GoogleAnalytics): each hit gets the
 * tracking id, the client id and the current screen name.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId, String clientId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
        mFields.put("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public String get(String key) {
        return mFields.get(key);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mFields);
        hit.putAll(params);
        mAnalytics.record(hit);
    }
}
