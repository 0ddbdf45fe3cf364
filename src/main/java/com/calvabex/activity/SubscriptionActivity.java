/*
 * Shows the subscribe screen and, on a tap of the button, logs a buy event and tries the store
 * purchase of the product id taken from resources. A successful purchase, or one the store already
 * counts as made, marks the reader subscribed and closes the screen; otherwise a toast says the
 * purchase did not complete.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.stub.BillingService;
import com.calvabex.utils.UserPrefs;

/**
 * The purchase screen: buys the subscription through the app store's billing. Opened with the
 * extra "CallerActivity", the screen to return to.
 */
public class SubscriptionActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);
        setTitle(R.string.subscribe);
        findViewById(R.id.btnSubscribe).setOnClickListener(v -> subscribe());
    }

    private void subscribe() {
        FBAnalytics.logEvent(FBAnalytics.Event.IAP_BUY);
        String productId = getString(R.string.iapProductId);
        // isPurchased is checked only when purchase returns false, so a reader who already owns
        // the product still gets through.
        if (BillingService.purchase(this, productId) || BillingService.isPurchased(productId)) {
            UserPrefs.setSubscribedToFreeContent(true);
            finish();
        } else {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
        }
    }
}
