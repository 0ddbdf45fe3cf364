/*
 * Stand-in for the IMA SDK (an ad service, not rebuilt here): only the members the app calls.
 * No ad server: requestAds reads the ad tag over HTTP and takes the first linear ad's media
 * file of the VAST document it answers. No answer, an HTTP error or no media file is an ad error.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class AdsLoader {
    private final VideoAdPlayer mPlayer;
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();

    AdsLoader(VideoAdPlayer player) { mPlayer = player; }

    public void addAdsLoadedListener(AdsLoadedListener listener) { mLoadedListeners.add(listener); }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { mErrorListeners.add(listener); }

    /** The answer comes on the main thread: the ads manager of the tag's ad, or an ad error. */
    public void requestAds(AdsRequest request) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Element media = readMediaFile(request.getAdTagUrl());
                AdsManager manager = new AdsManager(mPlayer, new AdMediaInfo(media.getTextContent().trim()),
                        new Ad(media.getAttribute("type")));
                main.post(() -> {
                    for (AdsLoadedListener listener : mLoadedListeners) listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                });
            } catch (Exception e) {
                AdErrorEvent error = new AdErrorEvent(new AdError("Ad tag " + request.getAdTagUrl() + ": " + e.getMessage()));
                main.post(() -> {
                    for (AdErrorEvent.AdErrorListener listener : mErrorListeners) listener.onAdError(error);
                });
            }
        }, "AdsLoader").start();
    }

    /** The first <MediaFile> of the VAST document's first <Linear> ad. */
    private static Element readMediaFile(String adTagUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new AdError("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                NodeList linear = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Linear");
                NodeList files = linear.getLength() == 0 ? null : ((Element) linear.item(0)).getElementsByTagName("MediaFile");
                if (files == null || files.getLength() == 0) {
                    throw new AdError("no linear media file");
                }
                return (Element) files.item(0);
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
