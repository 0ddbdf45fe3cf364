package com.calvabex.loginmanager;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.utils.SectionHandler;

import java.util.Observable;

/**
 * Checks whether the reader may play a section's content.
 */
public class SubscriptionManager {
    private static SubscriptionManager mInstance;

    public static SubscriptionManager getInstance() {
        if (mInstance == null) {
            mInstance = new SubscriptionManager();
        }
        return mInstance;
    }

    /**
     * The answer comes to the observers, after this returns, as a Boolean: true when the
     * reader's subscription covers the section's product.
     */
    public Observable validateSubscription(FragmentActivity activity, SectionHandler.NewsSection section) {
        Observable result = new Observable() {
            @Override
            public void notifyObservers(Object arg) {
                setChanged();
                super.notifyObservers(arg);
            }
        };
        String productCode = section == null ? null : section.mProductCode;
        new Handler(Looper.getMainLooper()).post(() -> result.notifyObservers(
                Subscription.getStatus(activity, productCode) == Subscription.Status.SL_SUBSCRIBED));
        return result;
    }
}
