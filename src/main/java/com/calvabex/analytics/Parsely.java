/*
 * Thin wrapper around the shared ParselyTracker that does nothing unless the parselyApiKey string
 * resource is non-empty. startTracking creates the shared tracker with that key; stopTracking
 * flushes queued events and trackPageView records a URL. Both create the tracker first if it does
 * not exist yet.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.parsely.parselyandroid.ParselyTracker;
import com.calvabex.mflib_common.R;

public class Parsely
{

    public static void startTracking(Context context)
    {
        if(isParselyConfigured(context)) {
            ParselyTracker.sharedInstance(context.getString(R.string.parselyApiKey), context);
        }
    }


    public static void stopTracking(Context context)
    {
        if(isParselyConfigured(context)) {
            if (ParselyTracker.sharedInstance() == null) {
                startTracking(context);
            }

            ParselyTracker.sharedInstance().flushEventQueue();
        }
    }


    public static void trackPageView(Context context, String url)
    {
        if(isParselyConfigured(context)) {
            if (ParselyTracker.sharedInstance() == null) {
                startTracking(context);
            }

            // Only the URL is given; the other three arguments are passed as null.
            ParselyTracker.sharedInstance().trackPageview(url, null, null, null);
        }
    }

    public static boolean isParselyConfigured(Context context) {
        return !TextUtils.isEmpty(context.getString(R.string.parselyApiKey));
    }
}
