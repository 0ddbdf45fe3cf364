package com.calvabex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.text.HtmlCompat;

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
}
