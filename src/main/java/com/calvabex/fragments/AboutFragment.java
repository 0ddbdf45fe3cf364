/*
 * Shows the publication's about page: a title, a logo button, a close button and a WebView holding
 * the about text, with back presses and the close button returning to the previous fragment.
 * onCreateView inflates the layout and then builds the page. The about text is either HTML or
 * plain text, depending on a boolean resource. Either way, plain URLs, e-mail addresses and phone
 * numbers are turned into links, and the result is wrapped into a small HTML document. Links
 * clicked in the WebView are routed to the dialer or an e-mail app, or are opened in the same
 * WebView.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class AboutFragment extends Fragment implements View.OnClickListener, SectionFrontActivity.OnBackPressedListener
{
    public static final String TAG = "ABOUT_PAGE_FRAGMENT";
    private View mParentView = null;

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The host must be a SectionFrontActivity, or this cast throws. Registering here lets the
        // activity send back presses to onBackPressed for as long as the fragment is attached.
        SectionFrontActivity activity = (SectionFrontActivity) getActivity();
        activity.addOnBackPressedListener(this);

    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        SectionFrontActivity activity = (SectionFrontActivity) getActivity();
        // This undoes the registration made in onAttach, so the activity stops calling back into
        // this fragment once it is detached.
        activity.removeOnBackPressedListener();

    }

    // When back pressed, revert to content fragments
    @Override
    public boolean onBackPressed()
    {
        // Pops this fragment off the parent manager's back stack at once. Returning true reports
        // the press as handled.
        getParentFragmentManager().popBackStackImmediate();
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is stored before setupAboutPage runs, because every lookup in that method goes
        // through mParentView.
        mParentView = inflater.inflate(R.layout.about, container, false);

        setupAboutPage();

        return mParentView;
    }

    private void setupAboutPage()
    {
        // Set color of some basic ui components
        UIUtils.setAppColor(mParentView.findViewById(R.id.close));

        TextView tvPubName = (TextView) mParentView.findViewById(R.id.pubName);
        String pubName = AppConfig.getPaperName();
        // A null or empty paper name is shown as an empty title rather than being passed to
        // setText.
        tvPubName.setText(TextUtils.isEmpty(pubName) ? "" : pubName);

        //Set text and image
        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);

        String text;
        if (getResources().getBoolean(R.bool.aboutTextIsHtml))
        {
            String aboutHtml = AppConfig.getAboutText();
            // Transform any URLs, e-mail addresses, phone numbers or map addresses into links to help with display
            SpannableString linkedText = new SpannableString(HtmlCompat.fromHtml(aboutHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
            Linkify.addLinks(linkedText, Linkify.ALL);
            text = "<HTML><BODY><P>" + HtmlCompat.toHtml(linkedText, 1) + "</P></BODY></HTML>";
        }
        else
        {
            String aboutText = AppConfig.getAboutText();
            // Doubles every newline and turns every U+2028 line separator into two newlines before
            // conversion. For example, "A\nB" becomes "A\n\nB".
            aboutText = aboutText.replaceAll("\n", "\n\n").replaceAll("\u2028", "\n\n");
            // Transform any URLs, e-mail addresses, phone numbers or map addresses into links to help with display
            SpannableString linkedText = new SpannableString(aboutText);
            Linkify.addLinks(linkedText, Linkify.ALL);
            text = "<HTML><BODY><P>" + HtmlCompat.toHtml(linkedText, 1) + "</P></BODY></HTML>";
        }

        WebView wvAboutText = (WebView) mParentView.findViewById(R.id.aboutText);
        int fontSize = UserPrefs.getFontSize();
        WebSettings contentSettings = wvAboutText.getSettings();
        // A size is applied only when the preference is above 1; with 0 or 1 the WebView keeps its
        // default text size.
        if(fontSize > 1)
            UIUtils.setWebViewTextSize(contentSettings, fontSize);

        // The base URL is the origin for relative links in the about HTML, with a fixed fallback
        // when no publisher website is configured.
        String baseUrl = AppConfig.getPublisherWebsite();
        if(TextUtils.isEmpty(baseUrl))
            baseUrl = "https://www.whizti.com";

        wvAboutText.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Every branch returns true, so the WebView never loads a URL by itself; this
                // client decides what happens to each one.
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) // phone number
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return true;
                }

                if (url.startsWith("mailto:")) // email address
                {
                    try
                    {
                        // The mailto URL is turned into an intent by Utils; a failure to build or
                        // start it is logged, not thrown.
                        Intent emailIntent = Utils.createEmailIntent(url);
                        startActivity(emailIntent);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return true;
                }

                // Any other scheme is loaded inside the same WebView, replacing the about content.
                wvAboutText.loadUrl(url);
                return true;
            }
        });

        // Loads the built HTML as UTF-8 against baseUrl, with no history URL.
        wvAboutText.loadDataWithBaseURL(baseUrl, text, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.close)
        {
            // Close goes through the activity's back handling rather than popping the stack here
            // directly.
            getActivity().onBackPressed();
        }
        else if (viewId == R.id.whizLogo)
        {
            Utils.launchUrl(getActivity(), "https://www.whizti.com", "Whiz", "About");
        }
    }
}
