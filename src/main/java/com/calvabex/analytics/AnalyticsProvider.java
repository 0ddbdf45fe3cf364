package com.calvabex.analytics;

import android.content.Context;

/**
 * One analytics service that AnalyticsManager fans calls out to. Each call does nothing unless a
 * provider overrides it.
 */
public abstract class AnalyticsProvider {
    /** Pages this provider logs are replayed when their screen returns. */
    boolean enableArticleResumeTracking = false;

    public void initAnalytics(Context context) { }
    public void startTracking(Context context) { }
    public void pauseTracking(Context context) { }
    public void stopTracking(Context context) { }
    public void setUserSubscriberStatus(int status) { }
    public void setSection(String section) { }
    public void setAuthor(String author) { }
    public void onUserInteraction() { }
    public void logPageView(Context context, String pageTitle, String pageUrl) { }

    public void logPageView(Context context, String pageTitle, String pageUrl, String pageTags, String pageDate) {
        logPageView(context, pageTitle, pageUrl);
    }

    public void logEvent(String category, String action, String label) { }
    public void logSocialEvent(String mediaOutlet, String userAction) { }
    public void logMediaEvent(String type, String name, String action, String context, String source, String position) { }
    public void onAdImpressionEvent(String adType, String adProvider) { }
    public void onSearchEvent(String keywords, String section, String resultCount) { }
}
