/*
 * Provides the Nativo SDK with the layout and widgets of a sponsored-article landing page.
 * bindViews must run on the inflated native_landing_page view before the getters return anything
 * but null. contentWebViewOnPageFinished hides the progress bar once the page loads. No preview
 * text or author image view is offered, and every date formats to an empty string.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.Date;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;

public class NativeLandingPage implements NtvLandingPageInterface
{
    private WebView webView;
    private ProgressBar progressBar;
    private TextView tvTitleLabel;
    private TextView tvAuthorNameLabel;
    private ImageView ivPreviewImageView;
    private TextView tvDateLabel;
    private View adContainerView;

    @Override
    public WebView getContentWebView()
    {
        return webView;
    }

    @Override
    public TextView getTitleLabel()
    {
        return tvTitleLabel;
    }

    @Override
    public TextView getAuthorNameLabel()
    {
        return tvAuthorNameLabel;
    }

    @Override
    public TextView getPreviewTextLabel()
    {
        return null;
    }

    @Override
    public ImageView getAuthorImageView()
    {
        return null;
    }

    @Override
    public ImageView getPreviewImageView()
    {
        return ivPreviewImageView;
    }

    @Override
    public TextView getDateLabel()
    {
        return tvDateLabel;
    }

    @Override
    public void contentWebViewOnPageFinished()
    {
        // progressBar is set in bindViews; a call before binding would throw NullPointerException.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean contentWebViewShouldScroll()
    {
        return true;
    }

    @Override
    public String formatDate(Date date)
    {
        // Returns an empty string for every date.
        return "";
    }

    int boapIndex = 0;

    @Override
    public int getLayout(Context context)
    {
        return R.layout.native_landing_page;
    }

    /**
     * Views are looked up inside the given container, so an id missing from the layout leaves that
     * getter returning null.
     */
    @Override
    public void bindViews(final View adContainerView)
    {
        this.adContainerView = adContainerView;
        webView = adContainerView.findViewById(R.id.webView);
        progressBar = adContainerView.findViewById(R.id.progress);
        tvTitleLabel = adContainerView.findViewById(R.id.tvTitle);
        tvAuthorNameLabel = adContainerView.findViewById(R.id.tvAuthor);
        ivPreviewImageView = adContainerView.findViewById(R.id.ivPreviewImage);
        tvDateLabel = adContainerView.findViewById(R.id.tvPubDate);
    }

    @Override
    public View getAdContainerView()
    {
        return adContainerView;
    }

    /**
     * Intentionally empty; share and tracking URLs are ignored.
     */
    @Override
    public void setShareAndTrackingUrl(String s, String s1) { }

    @Override
    public void contentWebViewOnReceivedError(String s) { }
}
