/*
 * Reads and writes the user's settings, counters, sign-in data and tokens as single keys in the
 * app's default shared preferences, through static calls. Each accessor goes through prefs() and a
 * small typed helper. Missing keys read back as "", false or 0, or as the caller's default for
 * ints and floats. Writes use apply(), so a read made right after a write already sees the new
 * value, and the disk write finishes later. Notification topics are the one entry kept as JSON
 * text and parsed again on each read.
 */
package com.calvabex.utils;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's stored preferences and state, in the default shared preferences.
 */
public class UserPrefs {

    /**
     * The preferences are looked up again on every call and never cached here. MFApp.getContext()
     * must already return a context whenever any accessor runs.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
    }

    /**
     * A missing key gives "" rather than null, so callers can test with isEmpty() and need no null
     * check.
     */
    private static String getString(String key) { return prefs().getString(key, ""); }
    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, without
     * reporting failure. Each call opens and applies its own editor, so two setters called in a
     * row are two separate writes.
     */
    private static void putString(String key, String value) { prefs().edit().putString(key, value).apply(); }
    private static boolean getBool(String key) { return prefs().getBoolean(key, false); }
    private static void putBool(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }
    /**
     * Unlike the other helpers, the int default comes from the caller. The public int getters here
     * all pass 0.
     */
    private static int getInt(String key, int def) { return prefs().getInt(key, def); }
    private static void putInt(String key, int value) { prefs().edit().putInt(key, value).apply(); }
    private static long getLong(String key) { return prefs().getLong(key, 0); }
    private static void putLong(String key, long value) { prefs().edit().putLong(key, value).apply(); }

    public static void setCacheAvailable(boolean available) { putBool("cacheAvailable", available); }

    /** WebView text zoom in percent, 0 when unset. */
    public static int getFontSize() { return getInt("fontSize", 0); }
    public static void setFontSize(int size) { putInt("fontSize", size); }

    /** Section ids separated by spaces. */
    public static String getUserSections() { return getString("userSections"); }
    public static boolean hasTimelineSectionSelectionUpdated() { return getBool("timelineSelectionUpdated"); }
    /**
     * Holds 0 until it is first set, so a comparison with the current time treats a value never
     * set as very old.
     */
    public static long getTimelineLastUpdated() { return getLong("timelineLastUpdated"); }
    public static void setTimelineLastUpdated(long time) { putLong("timelineLastUpdated", time); }

    /** JSON int array text, for example [10,20]. */
    public static String getMyHomeUserSectionIds() { return getString("myHomeSectionIds"); }
    /**
     * The text is stored exactly as given, with no check that it is valid JSON.
     */
    public static void setMyHomeUserSectionIds(String ids) { putString("myHomeSectionIds", ids); }

    public static int getFreeStoryViewedCount() { return getInt("freeStoryViewedCount", 0); }
    public static void setFreeStoryViewedCount(int count) { putInt("freeStoryViewedCount", count); }
    public static int getLastFreeStoryViewedInMonth() { return getInt("lastFreeStoryMonth", 0); }
    public static void setLastFreeStoryViewedInMonth(int month) { putInt("lastFreeStoryMonth", month); }
    public static int getStoryViewCount() { return getInt("storyViewCount", 0); }
    public static void setStoryViewCount(int count) { putInt("storyViewCount", count); }
    public static long getBgFgAdTime() { return getLong("bgFgAdTime"); }
    public static void setBgFgAdTime(long time) { putLong("bgFgAdTime", time); }
    public static int getAppStartCount() { return getInt("appStartCount", 0); }
    public static void setAppStartCount(int count) { putInt("appStartCount", count); }
    public static long getDaysTimeStamp() { return getLong("daysTimeStamp"); }
    public static void setDaysTimeStamp(long time) { putLong("daysTimeStamp", time); }

    public static boolean isAutoPlayHintShown() { return getBool("autoPlayHintShown"); }
    public static void setAutoPlayHintShown(boolean shown) { putBool("autoPlayHintShown", shown); }
    public static boolean isAutoPlayEnabled() { return getBool("autoPlayEnabled"); }
    public static void setAutoPlayEnabled(boolean enabled) { putBool("autoPlayEnabled", enabled); }
    /**
     * The caller's default is returned only when no speed has been stored; once a value is stored,
     * the default is ignored.
     */
    public static float getAudioPlaybackSpeed(float defaultValue) { return prefs().getFloat("audioPlaybackSpeed", defaultValue); }
    public static void setAudioPlaybackSpeed(float speed) { prefs().edit().putFloat("audioPlaybackSpeed", speed).apply(); }

    public static String getChatUserName() { return getString("chatUserName"); }
    public static void setChatUserName(String name) { putString("chatUserName", name); }

    /** Null when nothing was saved. */
    public static JSONArray getNotificationTopicsUserPrefs() {
        // Reading with a null default lets "never saved" be told apart from a saved value, which
        // getString() would hide by turning both into "".
        String topics = prefs().getString("notificationTopics", null);
        try {
            // A value that is not valid JSON array text is treated like a missing one and gives
            // null, so callers only need to handle one case.
            return topics == null ? null : new JSONArray(topics);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setNotificationTopicsUserPrefs(JSONArray topics) {
        // Passing null to putString() removes the key, so after a null is saved, the getter
        // returns null again.
        putString("notificationTopics", topics == null ? null : topics.toString());
    }

    public static String getPushToken() { return getString("pushToken"); }
    public static String getUAChannelID() { return getString("uaChannelId"); }
    public static boolean isCCPAAccpeted() { return getBool("ccpaAccepted"); }
    public static boolean isCCPADeviceInCA() { return getBool("ccpaDeviceInCA"); }

    public static boolean isSubscribedToFreeContent() { return getBool("subscribedToFreeContent"); }
    public static void setSubscribedToFreeContent(boolean subscribed) { putBool("subscribedToFreeContent", subscribed); }
    public static boolean isLoggedIn() { return getBool("loggedIn"); }
    public static void setLoggedIn(boolean loggedIn) { putBool("loggedIn", loggedIn); }
    public static String getLoginName() { return getString("loginName"); }
    public static void setLoginName(String name) { putString("loginName", name); }
    public static String getPassword() { return getString("password"); }
    public static void setPassword(String password) { putString("password", password); }
    /**
     * The key read here is "authorised"; setAuthorisation() writes the same key.
     */
    public static boolean getAuthorisation() { return getBool("authorised"); }
    public static void setAuthorisation(boolean authorised) { putBool("authorised", authorised); }
    public static boolean isAuth0LoggedIn() { return getBool("auth0LoggedIn"); }
    public static void setAuth0LoggedIn(boolean loggedIn) { putBool("auth0LoggedIn", loggedIn); }
    public static String getUser() { return getString("user"); }
    public static void setUser(String user) { putString("user", user); }
    public static String getAuth0UserName() { return getString("auth0UserName"); }
    public static void setAuth0UserName(String name) { putString("auth0UserName", name); }
    public static String getRefreshToken() { return getString("refreshToken"); }
    public static void setRefreshToken(String token) { putString("refreshToken", token); }
    /**
     * The setters from here down have no matching getter in this class.
     */
    public static void setAccessToken(String token) { putString("accessToken", token); }
    public static void setAccessTokenExpiry(String expiry) { putString("accessTokenExpiry", expiry); }
    public static void setExpiryDate(String date) { putString("expiryDate", date); }
    public static void setProductCode(String code) { putString("productCode", code); }
    public static void setUserName(String name) { putString("userName", name); }
    public static void setUserPhone(String phone) { putString("userPhone", phone); }
    public static void setUserEmail(String email) { putString("userEmail", email); }
}
