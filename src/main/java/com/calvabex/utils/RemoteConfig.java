package com.calvabex.utils;

import org.json.JSONObject;

/**
 * Remote feature flags, sent in the "remote_config" object of the app configuration.
 */
public class RemoteConfig {
    private static JSONObject mValues = new JSONObject();

    static void setValues(JSONObject values) {
        mValues = values != null ? values : new JSONObject();
    }

    public static boolean getBoolean(String key) {
        return mValues.optBoolean(key, false);
    }

    public static String getString(String key) {
        return mValues.optString(key, "");
    }

    public static long getLong(String key) {
        return mValues.optLong(key, 0);
    }
}
