package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.mflib_common.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {
    private static final String TAG = "MF";
    /** Content older than this is downloaded again when the network is up. */
    private static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000;
    /** Bound when the section front has the config, so that the first link opens in a Custom Tab too. */
    private static ChromeCustomTabsHelper sCustomTabs;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logPush(String msg) {
        Log.d("MFPush", msg);
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /** The publisher id, the remote setting "PubId". */
    public static int getCurrentPubId() {
        return (int) RemoteConfig.getLong("PubId");
    }

    /** Tells the app's push receiver that push was turned on or off. */
    public static void sendPushEnabledBroadcast(boolean enabled) {
        Context context = MFApp.getContext();
        Intent intent = new Intent(context.getPackageName() + ".WHIZ_PUSH_ENABLED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("PUSH_ENABLED", enabled);
        context.sendBroadcast(intent);
    }

    public static void openSystemNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    public static void bindCustomTabs(Context context) {
        if (sCustomTabs == null) {
            sCustomTabs = new ChromeCustomTabsHelper(context.getApplicationContext());
        }
    }

    /** Opens the link in a Custom Tab, else in the browser. */
    public static void launchUrl(Activity activity, String url, String title, String source) {
        bindCustomTabs(activity);
        if (!sCustomTabs.launchUrl(activity, url, title, source)) {
            AnalyticsManager.logPageView(activity, title, url, source, "");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** A mail to the address with subject and text for an installed mail app, null without one. */
    public static Intent findEmailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent.resolveActivity(MFApp.getContext().getPackageManager()) != null ? intent : null;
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

    /** The device's first IPv4 address that is not a loopback one, "" when it has none. */
    public static String getDeviceIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Lower-case hex SHA-1 of the text's UTF-8 bytes. */
    public static String getSHA1Hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An intent that writes the mail of a mailto: link. */
    public static Intent createEmailIntent(String mailtoUrl) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl));
    }

    /** A dialog with a positive and a negative button; each runs its action, if any, on a tap. */
    public static void showDialog(Activity activity, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                  Runnable onPositive, Runnable onNegative) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, (dialog, which) -> {
                    if (onPositive != null) onPositive.run();
                })
                .setNegativeButton(negativeRes, (dialog, which) -> {
                    if (onNegative != null) onNegative.run();
                })
                .show();
    }
}
