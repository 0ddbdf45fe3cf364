package com.calvabex.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.text.HtmlCompat;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {
    private static final String TAG = "MF";
    /** Content older than this is downloaded again when the network is up. */
    private static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String stripHTMLTags(String html) {
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static boolean isUpdateNeeded(long lastUpdatedMillis) {
        return System.currentTimeMillis() - lastUpdatedMillis > UPDATE_INTERVAL_MS;
    }
}
