package com.calvabex.iap;

import android.content.Context;

import com.calvabex.mflib_common.R;

/**
 * In-app purchase settings.
 */
public class IABConfig {

    /** True when subscriptions are sold in the app (setting R.bool.useIAP). */
    public static boolean useIAP(Context context) {
        return context.getResources().getBoolean(R.bool.useIAP);
    }
}
