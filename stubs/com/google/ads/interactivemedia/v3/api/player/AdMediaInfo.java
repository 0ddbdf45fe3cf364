/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class AdMediaInfo {
    private final String mUrl;

    public AdMediaInfo(String url) { mUrl = url; }

    public String getUrl() { return mUrl; }
}
