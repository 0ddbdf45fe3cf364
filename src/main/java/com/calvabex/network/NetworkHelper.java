package com.calvabex.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Downloads the section feed and the sections' content feeds. Feed addresses may be relative to
 * the section feed's address, the setting R.string.feed_url.
 */
public class NetworkHelper {
    private static final int TIMEOUT_MS = 15000;

    public static boolean isNetworkConnected(Context context, boolean notifyUser) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && notifyUser) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static boolean isOnWiFi() {
        ConnectivityManager cm = (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The address of a feed or file, resolved against the section feed's address; as given if it can't be. */
    public static String resolve(Context context, String uri) {
        try {
            return new URL(new URL(context.getString(R.string.feed_url)), uri).toString();
        } catch (IOException e) {
            return uri;
        }
    }

    private static InputStream open(Context context, String uri) throws IOException {
        URL url = new URL(resolve(context, uri));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Downloads the section feed, applies its config, stores its sections and rebuilds the
     * section list; offline, the list is built from the stored sections.
     */
    public static void loadSections(Context context) {
        try {
            ArrayList<SectionTable.Section> sections = new JsonParser().parseSections(open(context, ""));
            if (sections != null && !sections.isEmpty()) {
                Database.saveSections(sections);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        SectionHandler.initSections(context, null);
    }

    /**
     * Downloads a section's feed, JSON or RSS by its parser type. The items replace the stored
     * ones of the section, and the section's update time is recorded. With firstImageOnly only
     * the first item with an image is read, and nothing is stored. Null on failure.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section,
                                                                       boolean firstImageOnly) {
        ArrayList<ContentTable.ContentItem> items;
        try {
            InputStream in = open(context, section.mUrl);
            if ("rss".equalsIgnoreCase(section.mParserType)) {
                items = firstImageOnly ? new XmlParserHomePage().parseContent(in, section)
                        : new XmlParser().parseContent(in, section);
            } else {
                items = new JsonParser().parseContent(in, false, firstImageOnly);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (items == null || firstImageOnly) {
            return items;
        }
        SQLiteDatabase db = Database.getDB();
        db.beginTransaction();
        try {
            new ContentTable().deleteContent(section.mSectionId);
            if (Database.saveContent(items)) {
                new SectionTable().setLastUpdated(section.mSectionId, System.currentTimeMillis());
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return items;
    }

    /**
     * Reads the weather feed (setting R.string.weather_url), for a zip code when one is given,
     * and keeps it in WeatherModel. Null when it cannot be read.
     */
    public static Weather.WeatherInfo getWeather(Context context, boolean useLastLocation, String zipCode) {
        String url = context.getString(R.string.weather_url);
        if (!TextUtils.isEmpty(zipCode)) {
            url += (url.contains("?") ? "&" : "?") + "zip=" + Uri.encode(zipCode);
        }
        try {
            Weather.WeatherInfo weather = Weather.WeatherInfo.fromJson(new JSONObject(download(context, url)));
            WeatherModel.getInstance().setWeather(weather);
            return weather;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The text at the address, relative to the feed address. */
    public static String download(Context context, String uri) throws IOException {
        return readInputStream(open(context, uri), 0);
    }

    /** Stores the file at the address, relative to the feed address. */
    public static void download(Context context, String uri, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(open(context, uri), out);
        }
    }

    protected static String readInputStream(InputStream in, long length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 8192);
        copy(in, out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
