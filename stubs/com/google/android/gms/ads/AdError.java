/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() { return mCode; }

    public String getMessage() { return mMessage; }

    /** The error underneath this one; the stand-in's errors have none. */
    public AdError getCause() { return null; }
}
