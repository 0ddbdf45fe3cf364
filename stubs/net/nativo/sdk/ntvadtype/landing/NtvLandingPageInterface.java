/*
 * Stand-in for the Nativo SDK (a native-ad service, not rebuilt here): only the members the app
 * calls. Its ad server is replaced by the section URL the app configures: a JSON list of the
 * sponsored articles ({"ads": [{"ad_id", "title", "author", "date", "image", "article_url"}]}).
 */
package net.nativo.sdk.ntvadtype.landing;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/** The app's sponsored-article page: its layout and the views the SDK fills. */
public interface NtvLandingPageInterface {
    WebView getContentWebView();
    TextView getTitleLabel();
    TextView getAuthorNameLabel();
    TextView getPreviewTextLabel();
    ImageView getAuthorImageView();
    ImageView getPreviewImageView();
    TextView getDateLabel();
    void contentWebViewOnPageFinished();
    boolean contentWebViewShouldScroll();
    String formatDate(Date date);
    int getLayout(Context context);
    void bindViews(View adContainerView);
    View getAdContainerView();
    void setShareAndTrackingUrl(String shareUrl, String trackingUrl);
    void contentWebViewOnReceivedError(String error);
}
