package com.calvabex.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;

/**
 * The application: opens the local database at launch and answers the device questions the
 * screens ask.
 */
public class MFApp extends Application {
    private static MFApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The listener must be set before the database opens: a version change calls it.
        Database.setDatabaseChangeListener(() -> UserPrefs.setCacheAvilable(false));
        Database.initDatabase(this);
    }

    public static Context getContext() {
        return mInstance;
    }

    public static boolean isPhone() {
        return getSmallestWidthDp() < 600;
    }

    public static boolean is7InchTab() {
        int width = getSmallestWidthDp();
        return width >= 600 && width < 720;
    }

    public static boolean isIsOnline() {
        return NetworkHelper.isNetworkConnected(mInstance, false);
    }

    private static int getSmallestWidthDp() {
        Configuration config = mInstance.getResources().getConfiguration();
        return config.smallestScreenWidthDp;
    }
}
