/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers unpaid,
 * every purchase is refused and nothing was ever bought.
 */
package com.calvabex.stub;

import android.app.Activity;

public class BillingService {

    /** True when the purchase of the product went through. */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }

    /** True when an earlier purchase of the product is owned. */
    public static boolean isPurchased(String productId) {
        return false;
    }
}
