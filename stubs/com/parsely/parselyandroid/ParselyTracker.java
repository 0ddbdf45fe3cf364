/*
 * Stand-in for Parse.ly's Android tracker, which is not served here: one shared tracker per app
 * that queues page views and flushes the queue. Parse.ly's server can't be had, so a flush only
 * moves the queued events to the list of sent ones.
 */
package com.parsely.parselyandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParselyTracker {
    private static ParselyTracker sInstance;
    private final String mApiKey;
    private final List<String> mQueue = new ArrayList<>();
    private final List<String> mSent = new ArrayList<>();

    private ParselyTracker(String apiKey) {
        mApiKey = apiKey;
    }

    public static synchronized ParselyTracker sharedInstance(String apiKey, Context context) {
        if (sInstance == null) {
            sInstance = new ParselyTracker(apiKey);
        }
        return sInstance;
    }

    /** Null until the tracker was made with its key. */
    public static ParselyTracker sharedInstance() {
        return sInstance;
    }

    public synchronized void trackPageview(String url, String urlRef, ParselyMetadata metadata, Map<String, Object> extraData) {
        mQueue.add(mApiKey + " pageview " + url);
    }

    public synchronized void flushEventQueue() {
        mSent.addAll(mQueue);
        mQueue.clear();
    }

    /** Events queued and not flushed yet. */
    public synchronized List<String> getQueuedEvents() {
        return new ArrayList<>(mQueue);
    }

    /** Events flushed so far. */
    public synchronized List<String> getSentEvents() {
        return new ArrayList<>(mSent);
    }
}
