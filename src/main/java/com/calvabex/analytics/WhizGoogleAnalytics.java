/*
 * Sends Google Analytics hits (screen views, events and social shares) to a primary tracker, and
 * also to a rollup tracker when a second id is configured. startTracking has to run before
 * anything is recorded. Until it creates mTracker, every log method only writes a logcat line and
 * returns. initCustomDimensions loads three dimension indexes from resources and belongs before
 * any hit that uses them. Each hit carries logged-in and subscriber flags computed at send time.
 * It then goes through send, which logs every key/value pair and forwards the same map to both
 * trackers.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WhizGoogleAnalytics {

    private static final String LOG_TAG = "WhizGAV";

    private static final int LOGGED_IN = 2; // Logged In
    private static final int SUBSCRIBER_STATUS = 3; // Subscriber Status
    private static final int PLATFORM = 10; // Platform
    private static final int CONTENT_TITLE = 11; // Content Title
    private static final int CONTENT_GUID = 12; // Content GUID
    /**
     * These three stay 0, the static int default, until initCustomDimensions reads their indexes
     * from resources.
     */
    private static int CATEGORY; // Category, read from resources
    private static int STORY_URL; // Story URL, read from resources
    private static int SEARCH_TERM; // Search Term, read from resources

    /**
     * A non-null mTracker is what enables logging. Only startTracking assigns these, and mTracker2
     * is created only together with a valid primary tracker.
     */
    private static Tracker mTracker;
    private static Tracker mTracker2;

    public static void initCustomDimensions(Context context) {
        CATEGORY = context.getResources().getInteger(R.integer.gaCategory);
        STORY_URL = context.getResources().getInteger(R.integer.gaStoryUrl);
        SEARCH_TERM = context.getResources().getInteger(R.integer.gaSearchTerm);
    }

    static void startTracking(Context context) {
        // Repeat calls return here, so the trackers are built once. If the first call found no
        // usable id, mTracker is still null and a later call tries again.
        if(mTracker != null) return;
        Log.i(LOG_TAG, "startTracking: " + context.getPackageName());
        String trackerId1, trackerId2;
        boolean isHardcoded = context.getResources().getBoolean(R.bool.usehardcodedgaid);
        // Hardcoded mode takes the id from a string resource and never creates a rollup tracker.
        // Otherwise both ids come from AppConfig.
        if(isHardcoded) {
            trackerId1 = context.getString(R.string.ga_trackingId);
            trackerId2 = null;
        } else {
            trackerId1 = AppConfig.getGoogleAnalyticsKey();
            trackerId2 = AppConfig.getGoogleAnalyticsKeyRollup();
        }
        // Rejects null, an empty id and the literal text "null" in any case, such as "NULL". In
        // those cases no tracker exists and every log call stays a no-op.
        if(trackerId1 != null && trackerId1.length()>0 && !trackerId1.equalsIgnoreCase("null")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(trackerId1);
            if(!StringUtils.isEmpty(trackerId2)) {
                mTracker2 = analytics.newTracker(trackerId2);
            }
        }
    }

    private static String isLoggedIn() {
        // A null or empty user name gives "False"; any non-empty name gives "True".
        return TextUtils.isEmpty(LoginManager.getLoggedInUserName()) ? "False" : "True";
    }

    private static String isSubscriber() {
        // Only subscriber status 2 counts as "True"; every other value reports "False".
        return (AnalyticsData.getSubscriberStatus() == 2) ? "True" : "False";
    }

    /**
     * Callers must confirm mTracker is non-null first, because the send below dereferences it
     * without a check.
     */
    private static void send(Map<String, String> build) {
        for (Map.Entry<String, String> entry : build.entrySet()) {
            Log.i(
                    LOG_TAG,
                    "Key: \"" + entry.getKey() + "\" Value: \"" + entry.getValue() + "\""
            );
        }

        // Both trackers receive the identical built map.
        mTracker.send(build);
        if(mTracker2 != null) {
            mTracker2.send(build);
        }

    }

    public static void logScreenView(String screenName, String category, String searchTerm, String storyUrl) {
        Log.i(LOG_TAG, "logPageView('" + screenName + "')");

        if(mTracker == null) return;

        // The screen name is set on the primary tracker itself, so it stays in effect for later
        // hits that tracker sends.
        mTracker.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // A null argument leaves its dimension off the hit, while an empty string is still sent as
        // a value.
        if(category != null)
            builder.setCustomDimension(CATEGORY, category);
        if(searchTerm != null)
            builder.setCustomDimension(SEARCH_TERM, searchTerm);
        if(storyUrl != null)
            builder.setCustomDimension(STORY_URL, storyUrl);
        builder.setCustomDimension(LOGGED_IN, isLoggedIn());
        builder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        // The platform dimension is attached only to screen-view hits, not to events or social
        // hits.
        builder.setCustomDimension(PLATFORM, "Android");
        send(builder.build());
    }


    /**
     * This short form sends only the two user-state dimensions, with no category, story URL or
     * search term.
     */
    public static void logEvent(String category, String action, String label) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");

        if(mTracker == null) return;

        send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber())
                .build());
    }

    /**
     * category2 fills the CATEGORY custom dimension, which is separate from the event category
     * passed as category.
     */
    public static void logEvent(String category, String action, String label, String category2, String storyUrl, String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");

        if(mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if(category2 != null)
            builder.setCustomDimension(CATEGORY, category2);
        if(storyUrl != null)
            builder.setCustomDimension(STORY_URL, storyUrl);
        if(searchTerm != null)
            builder.setCustomDimension(SEARCH_TERM, searchTerm);
        send(builder.build());
    }

    /**
     * The category and action are fixed, so callers choose only the label and the optional
     * dimensions. This method logs at debug level, unlike the others.
     */
    public static void logSectionVideoEvent(String label, String category, String storyUrl, String contentTitle, String contentGuid) {
        Log.d(LOG_TAG, "logEvent('" + "Video Interactions" + "', '" + "Section Video Played" + "', '" + label + "')");

        if(mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Video Interactions")
                .setAction("Section Video Played")
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (category != null)
            builder.setCustomDimension(CATEGORY, category);
        if (storyUrl != null)
            builder.setCustomDimension(STORY_URL, storyUrl);
        if(contentTitle != null)
            builder.setCustomDimension(CONTENT_TITLE, contentTitle);
        if(contentGuid != null)
            builder.setCustomDimension(CONTENT_GUID, contentGuid);

        send(builder.build());
    }

    public static void logArticleVideoEvent(boolean autoplayed, String label, String category, String storyUrl, String contentTitle, String contentGuid) {
        Log.i(LOG_TAG, "logEvent('" + "Video Interactions" + "', '" + "Article Video Played" + "', '" + label + "')");

        if(mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Video Interactions")
                .setAction("Article Video Played" + (autoplayed ? " + With Autoplay" : ""))
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (category != null)
            builder.setCustomDimension(CATEGORY, category);
        if (storyUrl != null)
            builder.setCustomDimension(STORY_URL, storyUrl);
        if(contentTitle != null)
            builder.setCustomDimension(CONTENT_TITLE, contentTitle);
        if(contentGuid != null)
            builder.setCustomDimension(CONTENT_GUID, contentGuid);

        send(builder.build());
    }

    public static void logSocialEvent(String network, String target, String category, String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + network + "', '" + target + "')");

        if(mTracker == null) return;

        // Every social hit uses the action "Share"; the caller supplies only the network and the
        // target.
        HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
                .setNetwork(network)
                .setAction("Share")
                .setTarget(target)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if(category != null)
            builder.setCustomDimension(CATEGORY, category);
        if(searchTerm != null)
            builder.setCustomDimension(SEARCH_TERM, searchTerm);
        send(builder.build());
    }

    public static String getClientId() {
        // Reads the "&cid" field, the client id, from the primary tracker only. Returns null
        // before tracking has started.
        return mTracker != null ? mTracker.get("&cid") : null;
    }
}
