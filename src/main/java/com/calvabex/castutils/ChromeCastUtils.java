package com.calvabex.castutils;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Cast support: videos go to a Cast device when the app has Cast on and Play services are there.
 */
public class ChromeCastUtils {

    public static boolean isChromeCastConfigured(Context context) {
        try {
            return context.getResources().getBoolean(R.bool.useChromecast)
                    && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            // Play services are not set up for this app.
            return false;
        }
    }
}
