package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.calvabex.network.NetworkHelper;

/**
 * The InAppReviewManager class is responsible for managing the in-app review flow.
 * It provides methods to request and launch the in-app review flow.
 */
public class InAppReviewManager
{
    /**
     * 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms fits in an int. Anything beyond about 24.8 days
     * would overflow and needs a long.
     */
    private static final int MAX_DAYS = 1296000000; // 15 days (1000 * 24 * 60 * 60 * 15);
    /**
     * Compared with >, so the review can first be requested on the 16th app start.
     */
    private static final int MAX_SESSIONS = 15;

    /**
     * The requestReview method is used to request a review for the app.
     * It first checks if the app can request a review using the canRequestReview method.
     * If it can, it schedules the start of the review flow using a Handler and a delay of 500
     * milliseconds.
     * The review flow is started by calling the startRequestReviewFlow method, which takes
     * the activity context as a parameter.
     *
     * @param activity The activity parameter refers to the current android activity to bind
     * review manager to.
     */
    public static void requestReview( final Activity activity )
    {
        if ( !canRequestReview( activity ) )
            return;

        Handler handler = new Handler( Looper.getMainLooper() );
        // The 500 ms delay runs on the main looper, after the current UI work.
        handler.postDelayed( () -> startRequestReviewFlow( activity ), 500 );
    }

    /**
     * The "canRequestReview" function checks if enough app sessions have been played, enough
     * time has passed, and if the device has a network connection, in order to determine if a
     * review request can be made.
     *
     * @return The method returns a boolean value.
     */
    private static boolean canRequestReview( Context context )
    {
        return UserPrefs.getAppStartCount() > MAX_SESSIONS
                && System.currentTimeMillis() - UserPrefs.getDaysTimeStamp() > MAX_DAYS
                && NetworkHelper.isNetworkConnected( context, false );
    }

    /**
     * The function "startRequestReviewFlow" initiates the in-app review flow, logs the result,
     * and sets the app start count and timestamp.
     *
     * @param activity The activity parameter is an instance of the Activity class, which
     * represents an activity in the Android app. It is used to interact with the UI and perform
     * operations related to the activity.
     */
    private static void startRequestReviewFlow( final Activity activity )
    {
        final ReviewManager manager = ReviewManagerFactory.create( activity );

        // If the request fails, the counters stay as they are, so the next qualifying session
        // tries again.
        manager.requestReviewFlow().addOnCompleteListener( request -> {
            if ( request.isSuccessful() )
            {
                ReviewInfo reviewInfo = request.getResult();
                manager.launchReviewFlow( activity, reviewInfo )
                        .addOnCompleteListener( flow -> {
                            // Play does not report whether the dialog was shown. The counters
                            // reset either way and start a new 15-session, 15-day window.
                            Log.d( "InAppReview", "InAppReview" + flow.getResult() );
                            UserPrefs.setAppStartCount( 0 );
                            UserPrefs.setDaysTimeStamp( System.currentTimeMillis() );
                        } );
            }

        } );
    }
}
