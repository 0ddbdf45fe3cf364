package com.calvabex.analytics;

/**
 * The reader's subscriber status as the last subscription check found it: 2 subscribed,
 * 1 limited, 0 none.
 */
public class AnalyticsData {
    private static int mSubscriberStatus = 0;

    public static int getSubscriberStatus() {
        return mSubscriberStatus;
    }

    public static void setSubscriberStatus(int status) {
        mSubscriberStatus = status;
    }
}
