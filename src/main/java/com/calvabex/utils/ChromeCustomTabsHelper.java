package com.calvabex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ChromeCustomTabsHelper class is a helper class that provides functionality for
 * integrating and customizing Chrome Custom Tabs in an Android application.
 * It allows you to bind to the Chrome Custom Tabs service, create and customize custom tab
 * intents, and launch URLs within the Chrome Custom Tabs experience.
 */
public class ChromeCustomTabsHelper
{
    /**
     * Binding targets only this package; without it, binding fails and launchUrl returns false.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private CustomTabsServiceConnection serviceConnection = null;
    private boolean isBindingSuccessful = false;
    private CustomTabsSession session = null;
    private CustomTabsIntent.Builder builder = null;
    private List<Bundle> futureUriBundles;

    /**
     * The constructor initializes the ChromeCustomTabsHelper object with a custom tabs service
     * connection.
     * The purpose of this constructor is to initialize the ChromeCustomTabsHelper object and
     * establish a service connection with the Chrome Custom Tabs API. The service connection allows
     * us to interact with the custom tabs API in the provided context.
     *
     * @param context The context is a reference to the current execution environment. It is
     * typically used to access application-specific resources, such as the application package,
     * resources, etc.
     */
    @SuppressWarnings( "FieldCanBeLocal" )
    public ChromeCustomTabsHelper(Context context)
    {
        // With the remote flag off nothing is bound: every method becomes a no-op and launchUrl
        // returns false.
        if ( !RemoteConfig.getBoolean( "UseCustomTabs" ) )
            return;

        serviceConnection = new CustomTabsServiceConnection()
        {
            @Override
            public void onCustomTabsServiceConnected( ComponentName name, CustomTabsClient client )
            {
                client.warmup( 0L );
                // The session is used only by commit() for mayLaunchUrl hints; launching needs
                // just the builder.
                session = client.newSession( null );

                int colorScheme;
                // An app color of 0 is treated as unset and falls back to black.
                if ( AppConfig.getAppColorScheme() == 0 )
                    colorScheme = Color.BLACK;
                else
                    colorScheme = AppConfig.getAppColorScheme();

                CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor( colorScheme )
                        .build();

                // Default params apply only to fields a scheme leaves unset, so here they supply
                // just the navigation bar color; light and dark share the toolbar color.
                CustomTabColorSchemeParams darkColorScHeme = new CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor( colorScheme ).build();

                // builder is assigned only once the service connects. Until then the builder !=
                // null checks turn launch and prefetch calls into no-ops.
                builder = new CustomTabsIntent.Builder()
                        .setStartAnimations( context,
                                android.R.anim.slide_in_left, android.R.anim.slide_out_right )
                        .setExitAnimations( context,
                                android.R.anim.slide_in_left, android.R.anim.slide_out_right )
                        .setUrlBarHidingEnabled( true )
                        .setCloseButtonIcon( BitmapFactory.decodeResource( context.getResources(),
                                R.drawable.baseline_arrow_back_white_24dp ) )
                        .setColorScheme( CustomTabsIntent.COLOR_SCHEME_SYSTEM )
                        .setColorSchemeParams( CustomTabsIntent.COLOR_SCHEME_LIGHT, colorSchemeParams )
                        .setColorSchemeParams( CustomTabsIntent.COLOR_SCHEME_DARK, colorSchemeParams )
                        .setDefaultColorSchemeParams( darkColorScHeme )
                        .setShowTitle( true );
                // This must come after builder is assigned, because addFutureUrl ignores calls
                // while builder is null. It only queues the URL; the next commit() sends it.
                addFutureUrl( "https://www.app-publisher.example" );
            }

            @Override
            public void onServiceDisconnected( ComponentName name )
            {
                // Clearing the connection stops disconnect() from unbinding a dead service.
                // builder stays, so launchUrl keeps working.
                serviceConnection = null;
            }
        };

        // True means only that the bind request was accepted; readiness comes later, through the
        // callback.
        isBindingSuccessful = CustomTabsClient.bindCustomTabsService( context,
                CUSTOM_TAB_PACKAGE_NAME, serviceConnection );
    }

    /**
     * The launchUrl method is used to launch a URL using Chrome Custom Tabs.
     *
     * @param context       The context of the activity or application that the method is being called from.
     * @param url           The URL you want to open in a custom tab.
     * @param pageTitle     Your String
     * @param contentStage1 Your String
     * @return This function returns a boolean value that indicates whether the URL was
     * launched successfully or not.
     */
    public boolean launchUrl( Context context, String url, String pageTitle, String contentStage1 )
    {
        // A false return tells the caller to open the URL some other way.
        if ( isBindingSuccessful && builder != null )
        {
            try
            {
                CustomTabsIntent customTabsIntent = builder.build();
                // The page view is logged before launching, so a launch that throws still counts
                // as a view.
                AnalyticsManager.logPageView( context, pageTitle, url, contentStage1, "" );
                customTabsIntent.launchUrl( context, Uri.parse( url ) );
                return true;

            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * The commit method commits the session for the chrome custom tabs.
     * It calls the mayLaunchUrl method on the session, passing in the stored future URI bundles.
     */
    public void commit()
    {
        if ( futureUriBundles == null )
            return;

        if ( isBindingSuccessful && builder != null )
        {
            // A null primary URL with a list of bundles passes only "other likely" URLs; the list
            // order sets decreasing priority.
            session.mayLaunchUrl( null, null, futureUriBundles );
        }
    }

    /**
     * The "addFutureUrls" method takes a list of URLs as input and adds each URL to the
     * "futureUriBundles" list by calling the "addFutureUrl" method. It then calls the
     * "commit" method to commit the changes.
     *
     * @param urls List of URLs
     */
    public void addFutureUrls( List<String> urls )
    {
        // Unlike addFutureUrl, this commits right away.
        if ( isBindingSuccessful && builder != null )
        {
            for ( String url : urls )
            {
                addFutureUrl( url );
            }
            commit();
        }
    }

    /**
     * The "addFutureUrl" method is used to add a URL to a list of future URLs in a ChromeCustomTabs
     * helper class.
     *
     * @param url The "url" parameter is the URL that you want to add to the list of future URLs
     * for pre-connecting with the Chrome Custom Tabs.
     */
    public void addFutureUrl( String url )
    {
        if ( isBindingSuccessful && builder != null )
        {
            // A brand-new list cannot hold duplicates, so the scan is skipped.
            boolean isNewList = futureUriBundles == null;

            if ( isNewList )
            {
                futureUriBundles = new ArrayList<>();
            }

            if ( isNewList || !isDuplicateUrl( url ) )
            {
                Bundle bundle = new Bundle( 1 );
                // This key is the one the Custom Tabs service reads from other-likely-URL bundles.
                bundle.putParcelable( "android.support.customtabs.otherurls.URL", Uri.parse( url ) );
                futureUriBundles.add( bundle );
            }
        }
    }

    /**
     * The function "isDuplicateUrl" checks if a given URL is a duplicate in a list of saved URLs
     * and returns true if it is, false otherwise.
     *
     * @param url The `url` parameter is a String that represents a URL to be checked for duplication.
     * @return Boolean value
     */
    private boolean isDuplicateUrl( String url )
    {
        for ( Bundle bundle : futureUriBundles )
        {
            Uri uri = bundle.getParcelable( "android.support.customtabs.otherurls.URL" );
            String savedLink = uri.toString();
            // A repeated URL is moved to the front, raising its prefetch priority instead of
            // adding a copy. Returning at once is what keeps the for-each valid after the list
            // changes.
            if ( url.equals( savedLink ) )
            {
                futureUriBundles.remove( bundle );
                futureUriBundles.add( 0, bundle );
                return true;
            }
        }
        return false;
    }

    /**
     * The disconnect method disconnects the custom tabs service if the service connection is not
     * null.
     *
     * @param context The "context" parameter refers to the Android context, which provides access
     * to resources and services in the app's environment. It is typically used to perform various
     * operations and interact with the Android system.
     */
    public void disconnect( Context context )
    {
        if ( serviceConnection != null )
        {
            context.unbindService( serviceConnection );
        }
    }
}
