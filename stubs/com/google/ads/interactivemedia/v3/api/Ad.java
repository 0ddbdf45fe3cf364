/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 */
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final String mContentType;

    Ad(String contentType) { mContentType = contentType; }

    /** The MIME type of the ad's media file. */
    public String getContentType() { return mContentType; }
}
