package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reader's BlueConic profile: its id (used as the ad PPID), its properties (each a list of
 * values), the page views and custom events. Kept on the device; off (no instance) unless
 * R.bool.useBlueconic is set.
 */
public class BlueconicManager {
    private static final String TAG = "Blueconic";
    private static BlueconicManager mInstance;
    private final SharedPreferences mProfile;
    private final List<String> mEvents = new ArrayList<>();

    private BlueconicManager(Context context) {
        mProfile = context.getSharedPreferences("blueconic_profile", Context.MODE_PRIVATE);
    }

    /** Null when BlueConic is off. */
    public static BlueconicManager getInstance() {
        Context context = MFApp.getContext();
        if (mInstance == null && context.getResources().getBoolean(R.bool.useBlueconic)) {
            mInstance = new BlueconicManager(context);
        }
        return mInstance;
    }

    public void init(Activity activity) {
        getProfileID(activity, false);
    }

    public void LogPageView(Activity activity, String pageTitle) {
        record("PAGEVIEW " + pageTitle);
    }

    public void LogCustomEvent(String eventName, String eventValue) {
        record(eventName + " " + eventValue);
    }

    private void record(String event) {
        Log.d(TAG, event);
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /** The page views and events recorded so far, oldest first. */
    List<String> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public void setProperty(Activity activity, String name, String value) {
        ArrayList<String> values = new ArrayList<>();
        values.add(value);
        setProperties(activity, name, values);
    }

    public void setProperties(Activity activity, String name, ArrayList<String> values) {
        mProfile.edit().putString("property_" + name, new JSONArray(values).toString()).apply();
    }

    /** The first value of the property, "" when it has none. */
    public String getProperty(Activity activity, String name) {
        List<String> values = values(name);
        return values.isEmpty() ? "" : values.get(0);
    }

    public void addProperty(Activity activity, String name, String value) {
        ArrayList<String> values = values(name);
        if (!values.contains(value)) {
            values.add(value);
        }
        setProperties(activity, name, values);
    }

    private ArrayList<String> values(String name) {
        ArrayList<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mProfile.getString("property_" + name, "[]"));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad property " + name, e);
        }
        return values;
    }

    /** The profile id, made on first use. With reload the stored profile is read again. */
    public String getProfileID(Activity activity, boolean reload) {
        String id = mProfile.getString("profile_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mProfile.edit().putString("profile_id", id).apply();
        }
        return id;
    }

    public void onLoginSuccess(Activity activity) {
        String user = LoginManager.getLoggedInUserName();
        if (user != null) {
            addProperty(activity, "username", user);
        }
        LogCustomEvent("login", "success");
    }
}
