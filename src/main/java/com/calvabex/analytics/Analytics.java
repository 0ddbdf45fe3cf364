/*
 * Splits the app's analytics over four providers registered with AnalyticsManager, and hands event
 * logging on to it. Each provider overrides only the AnalyticsProvider calls its service handles
 * and leaves the rest as no-ops. Google Analytics and BlueConic do their setup in initAnalytics,
 * Firebase also takes the subscriber status, and Parse.ly starts and stops tracking and logs pages
 * by URL.
 */
package com.calvabex.analytics;

import android.content.Context;

/**
 * The app's analytics: registers its providers at start and logs events through all of them.
 */
public class Analytics {

    /** Registers Google Analytics, Firebase, Parse.ly and BlueConic with AnalyticsManager. */
    public static void registerProviders() {
        AnalyticsManager.addAnalyticsProvider(new GoogleAnalyticsProvider());
        AnalyticsManager.addAnalyticsProvider(new FirebaseAnalyticsProvider());
        AnalyticsManager.addAnalyticsProvider(new ParselyAnalyticsProvider());
        AnalyticsManager.addAnalyticsProvider(new BlueconicAnalyticsProvider());
    }

    public static void logEvent(String category, String action, String label) {
        AnalyticsManager.logEvent(category, action, label);
    }

    /** Google Analytics: the tracker starts when the configured key is known. */
    static class GoogleAnalyticsProvider extends AnalyticsProvider {
        @Override
        public void initAnalytics(Context context) {
            WhizGoogleAnalytics.initCustomDimensions(context);
        }

        @Override
        public void startTracking(Context context) {
            WhizGoogleAnalytics.startTracking(context);
        }

        @Override
        public void logPageView(Context context, String pageTitle, String pageUrl) {
            // Only the title and URL are passed on; the two middle arguments stay null.
            WhizGoogleAnalytics.logScreenView(pageTitle, null, null, pageUrl);
        }

        @Override
        public void logEvent(String category, String action, String label) {
            WhizGoogleAnalytics.logEvent(category, action, label);
        }

        @Override
        public void logSocialEvent(String mediaOutlet, String userAction) {
            WhizGoogleAnalytics.logSocialEvent(mediaOutlet, userAction, null, null);
        }
    }

    /** Firebase Analytics: screen views and events. */
    static class FirebaseAnalyticsProvider extends AnalyticsProvider {
        @Override
        public void setUserSubscriberStatus(int status) {
            FBAnalytics.setSubscriberStatusProperty(status);
        }

        @Override
        public void logPageView(Context context, String pageTitle, String pageUrl) {
            // The Firebase screen view needs an Activity, so a call with any other context logs
            // nothing.
            if (context instanceof android.app.Activity) {
                FBAnalytics.logScreenView((android.app.Activity) context, pageTitle);
            }
        }

        @Override
        public void logEvent(String category, String action, String label) {
            // Spaces in the category become underscores to make a valid Firebase event name, e.g.
            // category "Video Play" logs event "Video_Play" with the action and label as
            // parameters.
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder(category.replace(' ', '_'))
                    .add("action", action).add("label", label).build());
        }
    }

    /** Parse.ly: page views by URL, replayed when their screen returns. */
    static class ParselyAnalyticsProvider extends AnalyticsProvider {
        ParselyAnalyticsProvider() {
            // Parse.ly is the only provider here that sets this flag, so only its page views are
            // replayed.
            enableArticleResumeTracking = true;
        }

        @Override
        public void startTracking(Context context) {
            Parsely.startTracking(context);
        }

        @Override
        public void stopTracking(Context context) {
            Parsely.stopTracking(context);
        }

        @Override
        public void logPageView(Context context, String pageTitle, String pageUrl) {
            // Parse.ly tracks a page by its URL alone; the title is dropped.
            Parsely.trackPageView(context, pageUrl);
        }
    }

    /** BlueConic: the profile starts with the first screen; page views and events. */
    static class BlueconicAnalyticsProvider extends AnalyticsProvider {
        @Override
        public void initAnalytics(Context context) {
            // BlueConic setup and page views need an Activity; calls with another context are
            // ignored.
            if (context instanceof android.app.Activity) {
                Blueconic.init((android.app.Activity) context);
            }
        }

        @Override
        public void logPageView(Context context, String pageTitle, String pageUrl) {
            if (context instanceof android.app.Activity) {
                Blueconic.LogPageView((android.app.Activity) context, pageTitle);
            }
        }

        @Override
        public void logEvent(String category, String action, String label) {
            // The category is dropped; BlueConic gets the action as the event name and the label
            // as its value.
            Blueconic.LogCustomEvent(action, label);
        }
    }
}
