package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.analytics.Analytics;
import com.calvabex.database.Database;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.stub.SignInService;
import com.google.firebase.FirebaseApp;

/**
 * The application: opens the local database at launch and answers the device questions the
 * screens ask.
 */
public class MFApp extends Application implements androidx.work.Configuration.Provider {
    private static MFApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The listener must be set before the database opens: a version change calls it.
        Database.setDatabaseChangeListener(() -> UserPrefs.setCacheAvailable(false));
        Database.initDatabase(this);
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        Analytics.registerProviders();
        CCPAHelper.setDefaultsForAppStart();
        FCMTopicManager.createDefaultChannel(this);
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        // Counted for the review request.
        UserPrefs.setAppStartCount(UserPrefs.getAppStartCount() + 1);
        if (UserPrefs.getDaysTimeStamp() == 0) {
            UserPrefs.setDaysTimeStamp(System.currentTimeMillis());
        }
        // The login check is a blocking network call.
        new Thread(() -> LoginManager.reLogin(this), "ReLogin").start();
    }

    /** WorkManager starts on its first use with this configuration. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // The app's main process, named after the package, is where the work runs.
        return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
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

    /** Sign-in in the browser (login type "piano"). */
    public void doBrowserLogin(FragmentActivity activity, Object options, BrowserLoginListener listener) {
        String user = SignInService.signIn(activity, "piano");
        if (user != null) {
            UserPrefs.setUser(user);
            UserPrefs.setAuthorisation(true);
            listener.onLoginSuccess();
        } else {
            listener.onLoginFailure();
        }
    }

    /** Sign-in with auth0; an already signed-in user signs in again to refresh the login. */
    public void doAuth0Login(FragmentActivity activity, DefaultAuth0LoginListener listener, boolean alreadyLoggedIn) {
        String user = SignInService.signIn(activity, "auth0");
        if (user != null) {
            listener.onLoginSuccess(user);
        } else {
            listener.onLoginFailure();
        }
    }

    public void doAuth0Logout(Activity activity, DefaultAuth0LoginListener listener) {
        if (SignInService.signOut(activity, "auth0")) {
            listener.onLogout();
        }
    }
}
