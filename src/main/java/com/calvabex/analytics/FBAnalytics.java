/*
 * Helpers for Firebase Analytics: event name constants, parameter keys, a builder that packs
 * string and long parameters into a Bundle, and static calls that set user properties or log
 * events. An EventBuilder collects a name and parameters, build() wraps them in an Event, and
 * logEvent(Event) sends that name and Bundle through the FirebaseAnalytics instance obtained from
 * MFApp.getContext(). logScreenView instead uses the given Activity for both the instance and the
 * screen class.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvabex.utils.MFApp;

public class FBAnalytics {

    /**
     * Holds event name constants and, as an instance, a name plus parameter Bundle. Its
     * constructors are private, so instances come from code in FBAnalytics such as
     * EventBuilder.build().
     */
    public static class Event
    {
        public static final String APP_LAUNCH_DEEP_LINK         = "AppLaunchDeepLink";
        public static final String APP_LAUNCH_USER              = "AppLaunchUser";
        public static final String APP_LAUNCH_PUSH              = "AppLaunchPush";
        public static final String CHROMECAST                   = "Chromecast";

        public static final String NOTIFICATION_TOPIC_OPT_IN    = "NotificationTopicOptIn";
        public static final String NOTIFICATION_TOPIC_OPT_OUT   = "NotificationTopicOptOut";
        public static final String NOTIFICATION_RECEIVED        = "NotificationReceived";

        public static final String CONTENT_SHARED               = "ContentShared";
        public static final String AUDIO_PLAYED                 = "AudioPlayed";
        public static final String AUDIO_ACTION                 = "AudioAction";
        public static final String STATION_ACTION               = "StationAction";
        public static final String SECTION_VIEWED               = "SectionViewed";
        public static final String ARTICLE_VIEWED               = "ArticleViewed";

        public static final String ARTICLE_LINK_TAPPED          = "ArticleLinkTapped";
        public static final String ARTICLE_LIST_TAPPED          = "ArticleListTapped";
        public static final String ARTICLE_FONT_SIZE_CHANGED    = "ArticleFontSizeChanged";
        public static final String ARTICLE_LOGIN_BUTTON_CLICKED = "ArticleLoginButtonClicked";
        public static final String ARTICLE_SAVED                = "ArticleSaved";
        public static final String ARTICLE_UNSAVED              = "ArticleUnsaved";
        public static final String ARTICLE_COMMENTS_VIEWED      = "ArticleCommentsViewed";

        public static final String AD_TAPPED                    = "AdTapped";

        public static final String MY_HOME                      = "MyHome";
        public static final String MY_HOME_SECTION_ADDED        = "MyHomeSectionAdded";

        public static final String AUTO_PLAY_OPT_IN             = "AutoPlayOptIn";

        public static final String ALERT_BAR_ITEM_TAPPED        = "AlertBarItemTapped";

        public static final String IAP_SUBSCRIBE                = "IAP_Subscribe";
        public static final String IAP_PURCHASE                 = "IAP_Purchase";
        public static final String IAP_RESTORE                  = "IAP_Restore";
        public static final String IAP_BUY                      = "IAP_Buy";

        public static final String SETTINGS                     = "Settings";
        public static final String OFFLINE_DOWNLOAD             = "OfflineDownload";

        public static final String SEARCH_CONTENT               = "SearchContent";

        public static final String LAUNCHER_WEATHER_WIDGET      = "AndroidLauncherWeatherWidget";
        public static final String WEATHER_WIDGET_TAPPED        = "WeatherWidgetTapped";

        public static final String VIDEO_PLAYED                 = "VideoPlayed";

        public static final String CCPA                         = "CCPA";

        public static final String PHOTO_MEDIA_VIEWED            = "PhotoMediaViewed";

        private final String eventName;

        /**
         * Can be null when built with the one-argument constructor; logEvent(Event) passes it to
         * Firebase as is.
         */
        private Bundle params;

        private Event(String eventName) {
            this.eventName = eventName;
        }

        private Event(String eventName, Bundle params) {
            this.eventName = eventName;
            this.params = params;
        }
    }

    /**
     * Maps each app-level parameter to a Firebase key string. Several constants share a key, for
     * example ARTICLE_TITLE, CHOICE and VIDEO_TITLE all use "item_name", so adding two of them to
     * one builder keeps only the last value put.
     */
    public static class Param extends FirebaseAnalytics.Param
    {
        public static final Param CONTENT_URL                   = new Param("item_id");
        public static final Param SOURCE_ARTICLE_URL            = new Param("source");
        public static final Param ARTICLE_COMMENTS_URL          = new Param("source");
        public static final Param ARTICLE_NAV_URL               = new Param("source");
        public static final Param SECTION_NAME                  = new Param("item_category");
        public static final Param ARTICLE_TITLE                 = new Param("item_name");
        public static final Param PHOTO_GALLERY_TITLE           = new Param("item_name");
        public static final Param SETTINGS_ITEM                 = new Param("item_name");
        public static final Param OFFLINE_DOWNLOAD_OPTION       = new Param("item_name");
        public static final Param AD_TYPE                       = new Param("item_name");
        public static final Param AD_PROVIDER                   = new Param("source");
        public static final Param IAP_PRODUCT_CODE              = new Param("item_id");
        public static final Param PUSH_TOPIC_NAME               = new Param("item_name");
        public static final Param RESULT                        = new Param("success");
        public static final Param CHOICE                        = new Param("item_name");
        public static final Param VIDEO_TITLE                   = new Param("item_name");
        public static final Param VIDEO_COMPLETION              = new Param("level");
        public static final Param CCPA_ITEM                     = new Param("item_name");

        private final String paramName;

        private Param(String paramName) {
            this.paramName = paramName;
        }
    }

    /**
     * Mutable and chainable; each add returns the same builder.
     */
    public static class EventBuilder
    {
        private String eventName;
        private final Bundle params;

        /**
         * Limit applied to string parameter values by both string add overloads.
         */
        private static final int MAX_STRLEN = 100;

        /**
         * Leaves eventName null until setEventName is called. logEvent(Event) then logs an error
         * but still sends the event.
         */
        public EventBuilder()
        {
            params = new Bundle();
        }

        public EventBuilder(String eventName)
        {
            this.eventName = eventName;
            this.params = new Bundle();
        }

        public EventBuilder setEventName(String eventName)
        {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder add(Param key, String value)
        {
            // Null or empty values are skipped, so the key stays absent or keeps any value put
            // earlier.
            if(!TextUtils.isEmpty(value)) {
                // Truncate values longer than MAX_STRLEN, keeping
                // the ending characters rather than the beginning
                if(value.length() > MAX_STRLEN) {
                    // Example: a 130-character value becomes substring(30), which is characters 30
                    // through 129.
                    value = value.substring(value.length()-MAX_STRLEN);
                }

                params.putString(key.paramName, value);
            }
            return this;
        }

        /**
         * Same rules as the Param overload, but takes a raw key string.
         */
        public EventBuilder add(String key, String value)
        {
            if(!TextUtils.isEmpty(value)) {
                // Truncate values longer than MAX_STRLEN, keeping
                // the ending characters rather than the beginning
                if(value.length() > MAX_STRLEN) {
                    value = value.substring(value.length()-MAX_STRLEN);
                }

                params.putString(key, value);
            }
            return this;
        }

        /**
         * Long values are always stored and are not truncated or filtered.
         */
        public EventBuilder add(Param key, long value)
        {
            params.putLong(key.paramName, value);
            return this;
        }

        /**
         * The Event keeps a reference to this builder's Bundle, so adds made after build() also
         * change that Event.
         */
        public Event build()
        {
            return new Event(eventName, params);
        }
    }

    public static void setUserProperty(String name, String value)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        firebaseAnalytics.setUserProperty(name, value);
    }


    public static void setPushEnabledProperty(boolean pushEnabled)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        // Stored as "Y" or "N" rather than a boolean.
        firebaseAnalytics.setUserProperty("PushEnabled", pushEnabled ? "Y":"N");
    }


    public static void setLoggedInProperty(boolean loggedIn)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        firebaseAnalytics.setUserProperty("LoggedIn", loggedIn ? "Y":"N");
    }


    public static void setSubscriberStatusProperty(int subscriberStatus)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        // The int is stored as its decimal string, for example 2 becomes "2".
        firebaseAnalytics.setUserProperty("SubscriberStatus", subscriberStatus + "");
    }


    public static void setVideoAutoPlayProperty(String mode) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        firebaseAnalytics.setUserProperty("VideoAutoPlayEnabled", mode);
    }


    /**
     * Screen name and class go in the standard Firebase screen_view parameters. The class is the
     * activity's name relative to its package, from getLocalClassName().
     */
    public static void logScreenView(Activity activityContext, String screenName)
    {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activityContext.getLocalClassName());

        FirebaseAnalytics fireBaseAnalytics = FirebaseAnalytics.getInstance(activityContext);
        fireBaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }


    public static void logEvent(String eventName)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        // Sends the event with no parameters.
        firebaseAnalytics.logEvent(eventName, null);
    }


    public static void logEvent(Event event)
    {
        // Only logs; the event is still sent below even when the name is empty.
        if(TextUtils.isEmpty(event.eventName))
            Log.e("FBAnalytics", "ERR: Empty event name in logEvent()");

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        firebaseAnalytics.logEvent(event.eventName, event.params);
    }
}
