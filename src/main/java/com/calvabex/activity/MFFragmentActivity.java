package com.calvabex.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.utils.MFApp;

/**
 * Base activity of the app's screens.
 */
public class MFFragmentActivity extends AppCompatActivity {
    /** True while the user has only left the app for a login page. */
    public static boolean leaveCalled = false;
    /** The app's started screens; none while the app is in the background. */
    private static int sStartedScreens = 0;
    private static boolean sInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        AnalyticsManager.initAnalytics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.startTracking(this);
        AnalyticsManager.resumeLastPageView(this);
        // The foreground ad is for a return to the app from the background; coming back from a
        // login page is no such return.
        if (leaveCalled) {
            leaveCalled = false;
        } else if (sInBackground) {
            ForegroundAd.getInstance(this).showForegroundAd(this, false);
        }
        sInBackground = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedScreens++;
    }

    @Override
    protected void onPause() {
        AnalyticsManager.pauseTracking(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AnalyticsManager.stopTracking(this);
        sInBackground = --sStartedScreens == 0;
        super.onStop();
    }

    public void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
