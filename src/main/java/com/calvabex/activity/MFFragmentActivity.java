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
        // Coming back from a login page is no return to the app: no foreground ad then.
        if (leaveCalled) {
            leaveCalled = false;
        } else {
            ForegroundAd.getInstance(this).showForegroundAd(this, false);
        }
    }

    @Override
    protected void onPause() {
        AnalyticsManager.pauseTracking(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AnalyticsManager.stopTracking(this);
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
