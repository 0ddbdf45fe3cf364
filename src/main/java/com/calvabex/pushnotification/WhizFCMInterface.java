package com.calvabex.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's push notification choices: push, sound and vibration. Until the reader answers
 * the push consent dialog none is stored and push is off.
 */
public class WhizFCMInterface {
    private static final String PUSH = "push_enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push_settings", Context.MODE_PRIVATE);
    }

    /** False until the reader answered the push consent dialog. */
    public static boolean isPushChoiceMade(Context context) {
        return prefs(context).contains(PUSH);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(PUSH, false);
    }

    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean("sound_enabled", true);
    }

    public static boolean isVibrationEnabled(Context context) {
        return prefs(context).getBoolean("vibration_enabled", true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PUSH, enabled).apply();
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("sound_enabled", enabled).apply();
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("vibration_enabled", enabled).apply();
    }
}
