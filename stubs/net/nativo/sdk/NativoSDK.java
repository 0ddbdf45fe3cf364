/*
 * Stand-in for the Nativo SDK (a native-ad service, not rebuilt here): only the members the app
 * calls. Its ad server is replaced by the section URL the app configures: a JSON list of the
 * sponsored articles ({"ads": [{"ad_id", "title", "author", "date", "image", "article_url"}]}).
 */
package net.nativo.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.Glide;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;
import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;
import net.nativo.sdk.ntvcore.NtvAdData;
import net.nativo.sdk.ntvcore.NtvCache;

public class NativoSDK {
    public static void init(Context context) {
    }

    public static void enableErrorReporting(boolean enable) {
    }

    public static void registerNativeAd(NtvNativeAdInterface nativeAd) {
    }

    public static void registerLandingPage(NtvLandingPageInterface landingPage) {
    }

    /**
     * Binds a new landing page to the container and shows the sponsored article in it, fetched
     * first when the section's articles are not known yet.
     */
    public static void initLandingPage(View container, String sectionUrl, Integer containerHash, int campaignId,
                                       Class<? extends NtvLandingPageInterface> pageClass) {
        NtvLandingPageInterface page;
        try {
            page = pageClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        page.bindViews(container);
        NtvAdData cached = NtvCache.getInstance().getSectionForUrl(sectionUrl).getAdByAdid(campaignId, containerHash);
        if (cached != null) {
            show(page, cached);
            return;
        }
        new Thread(() -> {
            NtvAdData ad = NtvCache.getInstance().load(sectionUrl).getAdByAdid(campaignId, containerHash);
            container.post(() -> show(page, ad));
        }, "NativoLandingPage").start();
    }

    private static void show(NtvLandingPageInterface page, NtvAdData ad) {
        if (ad == null) {
            page.contentWebViewOnReceivedError("No sponsored article");
            return;
        }
        page.getTitleLabel().setText(ad.getTitle());
        page.getAuthorNameLabel().setText(ad.getAuthorName());
        page.getDateLabel().setText(page.formatDate(ad.getDate()));
        if (page.getPreviewImageView() != null) Glide.with(page.getPreviewImageView()).load(ad.getPreviewImageUrl()).into(page.getPreviewImageView());
        WebView webView = page.getContentWebView();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                page.contentWebViewOnPageFinished();
            }
        });
        webView.loadUrl(ad.getSponsoredArticleURL());
    }
}
