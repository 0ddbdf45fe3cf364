/*
 * Builds a plain-text send intent from the stored title and link, opens the system chooser for it,
 * then logs the share to two analytics services. The setters return the helper so calls can be
 * chained before share(); a field that was never set stays null and is passed on as null.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Intent;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;

/**
 * Shares a piece of content through the apps the reader picks: its title and link.
 */
public class SharingHelper {
    private final Activity mActivity;
    private String mTitle;
    private String mContentUrl;
    private String mSectionName;
    private String mContentType;

    public SharingHelper(Activity activity) {
        mActivity = activity;
    }

    public SharingHelper setTitle(String title) { mTitle = title; return this; }
    public SharingHelper setContentUrl(String contentUrl) { mContentUrl = contentUrl; return this; }
    public SharingHelper setSectionName(String sectionName) { mSectionName = sectionName; return this; }
    public SharingHelper setContentType(String contentType) { mContentType = contentType; return this; }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, mTitle)
                .putExtra(Intent.EXTRA_TEXT, mTitle == null ? mContentUrl : mTitle + "\n" + mContentUrl);
        mActivity.startActivity(Intent.createChooser(send, null));
        // This is logged as soon as the chooser starts, so it records that sharing was offered,
        // not that a target app was picked.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(FBAnalytics.Event.CONTENT_SHARED)
                .add(FBAnalytics.Param.CONTENT_URL, mContentUrl)
                .add(FBAnalytics.Param.SECTION_NAME, mSectionName)
                .add("content_type", mContentType)
                .build());
        AnalyticsManager.logSocialEvent("Share", mContentType);
    }
}
