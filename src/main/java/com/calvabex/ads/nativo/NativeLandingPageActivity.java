/*
 * Shows a Nativo sponsored article. The intent carries the section URL, campaign id and container
 * hash, which onCreate passes with NativeLandingPage to NativoSDK.initLandingPage to fill the
 * layout. setupUI then tints the controls and wires back, share and font-size actions. It hides
 * the header on a downward scroll and shows it on an upward one, and closes the screen on a double
 * tap in the web view. Text zoom starts from the saved font size and follows later changes from
 * FontSettingsFragment through onFontSizeChanged.
 */
package com.calvabex.ads.nativo;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvcore.NtvCache;

public class NativeLandingPageActivity extends MFFragmentActivity implements FontSettingsFragment.OnFontSizeChangedListener
{
    /**
     * Intent extra keys. The container hash and campaign id are read as ints, and a missing one
     * becomes 0.
     */
    public static final String SP_CONTAINER_HASH = "CONTAINER_HASH";
    public static final String SP_SECTION_URL = "SECTION_URL";
    public static final String SP_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String MF_SECTION_LABEL = "MF_SECTION_LABEL";
    /**
     * Filled only when share is tapped.
     */
    private String articleToShare;
    private String sectionUrl;
    private Integer containerHash;
    private int campaignId;
    private WebView webView;
    private View headerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setPortraitOnlyOnPhone();

        // The layout must be set before initLandingPage, which receives the adContainer view found
        // in it.
        setContentView(R.layout.native_landing_page);

        sectionUrl = getIntent().getStringExtra(SP_SECTION_URL);
        campaignId = getIntent().getIntExtra(SP_CAMPAIGN_ID, 0);
        containerHash = getIntent().getIntExtra(SP_CONTAINER_HASH, 0);

        NativoSDK.initLandingPage(findViewById(R.id.adContainer), sectionUrl, containerHash, campaignId, NativeLandingPage.class);

        setupUI();
    }

    private void setupUI()
    {
        headerLayout = findViewById(R.id.headerLayout);

        TextView tvBack = findViewById(R.id.back);
        UIUtils.setAppColor(tvBack);
        TextViewCompat.setCompoundDrawableTintList(tvBack, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        UIUtils.setAppColor(findViewById(R.id.progress));
        tvBack.setOnClickListener(view -> NativeLandingPageActivity.this.finish());

        ImageView ivShare = findViewById(R.id.share);
        UIUtils.setAppColor(ivShare);
        ivShare.setOnClickListener(view -> {
            // The sponsored URL is looked up in NtvCache at tap time, with the same three intent
            // values given to initLandingPage.
            articleToShare = NtvCache.getInstance().getSectionForUrl(sectionUrl).getAdByAdid(campaignId, containerHash).getSponsoredArticleURL();
            shareContent();
        });

        ImageView ivFontSize = findViewById(R.id.fontSize);
        if (ivFontSize != null)
        {
            UIUtils.setAppColor(ivFontSize);
            ivFontSize.setOnClickListener(v ->
            {
                FontSettingsFragment fontSettingsFragment = new FontSettingsFragment();
                fontSettingsFragment.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
            });
        }

        TextView tvAuthor = findViewById(R.id.tvAuthor);
        // Prepends "By " to whatever the label holds when setupUI runs.
        tvAuthor.setText("By " + tvAuthor.getText());

        ScrollView mainScrollView = findViewById(R.id.scrollLayout);
        mainScrollView.setOnScrollChangeListener((View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) ->
        {
            // A 10-pixel dead zone: a scroll from 300 to 285 (15) shows the header, while one from
            // 300 to 305 (5) does nothing.
            if (oldScrollY - scrollY > 10)
            {
                showHeader();
            }
            else if (scrollY - oldScrollY > 10)
            {
                hideHeader();
            }
        });

        webView = findViewById(R.id.webView);
        GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        // Events the detector consumes, such as double taps, return true and never reach the
        // WebView; other events pass through.
        webView.setOnTouchListener((View v, MotionEvent event) -> gestureDetector.onTouchEvent(event));

        int fontSize = UserPrefs.getFontSize();
        // A stored value of zero or below means no choice was saved, so the resource default
        // applies; setTextZoom takes a percentage.
        if (fontSize <= 0) fontSize = getResources().getInteger(R.integer.defaultFont);
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(fontSize);
    }

    private void shareContent()
    {
        String section = getIntent().getStringExtra(MF_SECTION_LABEL);
        // The title comes from the page currently loaded in the web view.
        new SharingHelper(this).setTitle(webView.getTitle()).setContentUrl(articleToShare).setSectionName(section).setContentType("Sponsored Article").share();
    }

    private void showHeader()
    {
        // The visibility check keeps the animation from replaying while the header is already
        // shown.
        if (headerLayout.getVisibility() != View.VISIBLE)
        {
            Animation topDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            headerLayout.startAnimation(topDown);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader()
    {
        if (headerLayout.getVisibility() != View.GONE)
        {
            Animation topDown = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            headerLayout.startAnimation(topDown);
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFontSizeChanged(int fontSize)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(fontSize);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * This fires for the down, move and up events of a double tap, so finish can run more than
         * once for a single gesture.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            NativeLandingPageActivity.this.finish();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return true;
        }
    }
}
