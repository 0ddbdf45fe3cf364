/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app calls.
 * No ad server is reached. An ad unit id in the form the service accepts ("/network/unit" for
 * Ad Manager, "ca-app-pub-..." for AdMob) is filled with a plain placeholder ad; any other id is
 * refused as an invalid request, as the service does.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }
}
