/*
 * Maps a user plus a content item or product code to one of three access levels, recording the
 * level in AnalyticsData on most paths. getStatus grants full access when IAP free content is
 * active, when no login endpoint resolves, when the item is free or when there is no product code.
 * Otherwise it checks a logged-in user against the product list that LoginManager saves in
 * ProductsTable. The getStatusForAnalytics variants skip the endpoint and free-item shortcuts and
 * use LoginManager.isLoggedIn, so their result can differ from getStatus.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The purpose of this class is to provide information of user access to a specified content item.
 */
public class Subscription {

    /** Enumeration of subscriber statuses. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        /** The user has no access to the content item. */
        int SL_NO_SUBSCRIPTION = 0;

        /** The user is logged in but not subscribed to the content item's product. */
        int SL_LIMITED = 1;

        /** The user subscribed to the content item. */
        int SL_SUBSCRIBED = 2;
    }

    /** Creates a new Subscription instance. */
    public Subscription() {
    }

    /**
     * Product-code-only form; with no item, the free-item check and section lookup are skipped.
     */
    public static @Status int getStatus(Context context, String productCode) {
        return getStatus(context, null, productCode);
    }

    /**
     * Item-only form; the product code then comes from the item's section.
     */
    public static @Status int getStatus(Context context, ContentTable.ContentItem contentItem) {
        return getStatus(context, contentItem, null);
    }

    /**
     * Checks in order: IAP free content, no endpoint, free item, missing product code, then the
     * product list for a logged-in user. A user who is not logged in, or any exception, gives
     * SL_NO_SUBSCRIPTION. For example, a paid item whose section code is X, read by a logged-in
     * user whose saved list lacks X, gives SL_LIMITED. The no-endpoint, free-item and empty-code
     * returns do not update AnalyticsData.
     */
    public static @Status int getStatus(Context context, ContentTable.ContentItem contentItem, String productCode) {

        try {
            boolean shouldUseIAP = IABConfig.useIAP(context);
            // Free content short-circuits only when IAP is enabled, unlike in
            // LoginManager.isLoggedIn.
            if (shouldUseIAP && UserPrefs.isSubscribedToFreeContent()) {
                AnalyticsData.setSubscriberStatus(Status.SL_SUBSCRIBED);
                return Status.SL_SUBSCRIBED;
            }

            String url = AppConfig.getLoginUrl();
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                url = AppConfig.getAuthenticationUrl();
            } else if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                url = AppConfig.getAuthorizationUrl();
            }

            // With no login configured, every item is treated as subscribed.
            boolean accessToAllContent = url == null || url.length() == 0;
            if (accessToAllContent) {
                return Status.SL_SUBSCRIBED;
            }

            if (contentItem != null) {
                if (!contentItem.isPaid()) // the article is free, exit here
                {
                    return Status.SL_SUBSCRIBED;
                }

                SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                if (section != null) {
                    // A known section's code replaces any productCode argument; for an unknown
                    // section the argument is kept.
                    productCode = section.mProductCode;
                }
            }

            // The text "null" is treated like an empty code, so such items count as free.
            if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
                return Status.SL_SUBSCRIBED;
            }

            // The same three flags as LoginManager.isLoggedIn, but without its free-content
            // shortcut.
            boolean isLoggedIn = UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn();

            if (isLoggedIn) {
                ProductsTable productsTable = new ProductsTable();
                productsTable.readProductList();
                if (productsTable.isSubscribedProduct(productCode)) {
                    AnalyticsData.setSubscriberStatus(Status.SL_SUBSCRIBED);
                    return Status.SL_SUBSCRIBED;
                }
                // logged in, but product code is not purchased
                AnalyticsData.setSubscriberStatus(Status.SL_LIMITED);
                return Status.SL_LIMITED;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AnalyticsData.setSubscriberStatus(Status.SL_NO_SUBSCRIPTION);
        return Status.SL_NO_SUBSCRIPTION;
    }

    /**
     * Checks the product list only for a logged-in user with a paid item whose section has a code.
     * Otherwise it gives SL_LIMITED when logged in and SL_NO_SUBSCRIPTION when not, so a logged-in
     * reader of a free item is reported as limited. A null item logs a stack trace and returns
     * without updating AnalyticsData.
     */
    public static int getStatusForAnalytics(ContentTable.ContentItem contentItem) {

        if (contentItem == null) {
            String errorMessage = Log.getStackTraceString(new Exception("'contentItem' is null"));
            Log.e("MF", errorMessage);
            return Status.SL_NO_SUBSCRIPTION;
        }

        int status = Status.SL_NO_SUBSCRIPTION;

        try {
            boolean isLoggedIn = LoginManager.isLoggedIn();
            String productCode = "";

            SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
            if (section != null) {
                productCode = section.mProductCode;
            }

            if (!TextUtils.isEmpty(productCode) && !productCode.equalsIgnoreCase("null") && isLoggedIn && contentItem.isPaid()) {
                ProductsTable productsTable = new ProductsTable();
                productsTable.readProductList();
                status = productsTable.isSubscribedProduct(productCode) ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
            }
            else {
                status = isLoggedIn ? Status.SL_LIMITED : Status.SL_NO_SUBSCRIPTION;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AnalyticsData.setSubscriberStatus(status);
        return status;
    }

    /**
     * The same rules keyed by product code alone; a logged-out user stays SL_NO_SUBSCRIPTION, and
     * an exception keeps that value.
     */
    public static @Status int getStatusForAnalytics(String productCode) {
        int status = Status.SL_NO_SUBSCRIPTION;

        try {
            boolean isLoggedIn = LoginManager.isLoggedIn();

            if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
                status = isLoggedIn ? Status.SL_LIMITED : Status.SL_NO_SUBSCRIPTION;
            }
            else {
                if (isLoggedIn) {
                    ProductsTable productsTable = new ProductsTable();
                    productsTable.readProductList();
                    status = productsTable.isSubscribedProduct(productCode) ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AnalyticsData.setSubscriberStatus(status);
        return status;
    }
}
