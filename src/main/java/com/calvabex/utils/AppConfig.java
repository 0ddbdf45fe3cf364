/*
 * Keeps the feed's app configuration in memory and as JSON text in the default preferences.
 * readFromJson passes the push topics to FCMTopicManager, stores a copy of the config, gives its
 * "remote_config" object to RemoteConfig and persists the text. Every getter goes through
 * getConfig, which on first use in a process reloads the stored text and also fills RemoteConfig,
 * so the flags are set whichever path loads first. String getters return "" for absent keys, while
 * integer flags default to 0 and only 1 counts as on.
 */
package com.calvabex.utils;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.calvabex.fcm.FCMTopicManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configuration of the section feed ("response.config"). It is kept in the preferences so
 * that an offline start uses the last one read.
 */
public class AppConfig {
    private static final String PREF_KEY = "app_config";
    /**
     * Null until readFromJson runs or getConfig loads the stored text; access is not synchronized.
     */
    private static JSONObject mConfig;

    public static void readFromJson(JSONObject config) throws JSONException {
        // Compares the new push topics with the ones of the config read before.
        FCMTopicManager.processNewTopics(config.isNull("push_notification_config") ? "" : config.optString("push_notification_config"));
        // Parsed again from its own text, so later changes to the caller's object do not reach the
        // stored config.
        mConfig = new JSONObject(config.toString());
        RemoteConfig.setValues(mConfig.optJSONObject("remote_config"));
        // apply writes in the background, but the in-memory copy is already current, so getters
        // see the new values at once.
        PreferenceManager.getDefaultSharedPreferences(MFApp.getContext()).edit()
                .putString(PREF_KEY, mConfig.toString()).apply();
    }

    private static JSONObject getConfig() {
        if (mConfig == null) {
            try {
                // "{}" as the default gives an empty config before any feed has been read;
                // unparsable stored text also falls back to an empty object.
                mConfig = new JSONObject(PreferenceManager.getDefaultSharedPreferences(MFApp.getContext())
                        .getString(PREF_KEY, "{}"));
            } catch (JSONException e) {
                mConfig = new JSONObject();
            }
            // Restoring RemoteConfig here keeps the remote flags working after an offline start.
            RemoteConfig.setValues(mConfig.optJSONObject("remote_config"));
        }
        return mConfig;
    }

    /** The value as text, objects and arrays as their JSON text, "" when absent. */
    private static String get(String key) {
        // A JSON null also gives "" rather than the text "null".
        return getConfig().isNull(key) ? "" : getConfig().optString(key);
    }

    /** ARGB colour, 0 when unset or invalid. */
    public static int getAppColorScheme() {
        // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000"; text it rejects, such
        // as "xyz", returns 0, which callers cannot tell apart from an unset colour.
        String color = get("app_color");
        try {
            return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static String getLoginType() { return get("login_type"); }
    public static String getLoginUrl() { return get("login_url"); }
    public static String getAuthenticationUrl() { return get("authentication_url"); }
    public static String getAuthorizationUrl() { return get("authorization_url"); }
    public static String getPubWsmName() { return get("pub_wsm_name"); }
    public static String getBannerAds() { return get("banner_ads"); }
    public static String getInterstitialAds() { return get("interstitial_ads"); }
    public static String getNativeAds() { return get("native_ads"); }
    /**
     * optInt converts numeric strings, so "3" gives 3; a non-numeric value gives 0.
     */
    public static int getPhotosPerAd() { return getConfig().optInt("photos_per_ad", 0); }
    public static int getForegroundTimeLimit() { return getConfig().optInt("foreground_time_limit", 0); }
    public static String getDfpForegroundAd() { return get("dfp_foreground_ad"); }
    /**
     * Only the value 1 (the number or the string "1") enables DFP ads; a JSON true gives 0, since
     * optInt does not convert booleans.
     */
    public static boolean useDfpAds() { return getConfig().optInt("use_dfp_ads", 0) == 1; }
    public static String getDfpBannerAd() { return get("dfp_banner_ad"); }
    public static String getDfpFullPageAdLandscape() { return get("dfp_fullpage_ad_landscape"); }
    public static String getDfpFullPagePortraitAd() { return get("dfp_fullpage_ad_portrait"); }
    public static String getTimeline() { return get("timeline"); }
    public static String getPaymeterConfig() { return get("paymeter_config"); }
    public static String getMyHomeConfig() { return get("my_home_config"); }
    public static String getPushNotificationConfig() { return get("push_notification_config"); }
    public static String getTimeZone() { return get("time_zone"); }
    public static String getGoogleAnalyticsKey() { return get("ga_key"); }
    public static String getGoogleAnalyticsKeyRollup() { return get("ga_key_rollup"); }
    public static boolean isCCPAEnabled() { return getConfig().optInt("ccpa_enabled", 0) == 1; }
    public static String getCcpaEmail() { return get("ccpa_email"); }
    public static String getCcpaDataUrl() { return get("ccpa_data_url"); }
    public static String getPrivacyPolicyUrl() { return get("privacy_policy_url"); }
    public static String getPaperName() { return get("paper_name"); }
    public static String getAboutText() { return get("about_text"); }
    public static String getPublisherWebsite() { return get("publisher_website"); }
}
