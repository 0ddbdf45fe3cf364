package com.calvabex.fragments;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A screen over the app's content; no ad is shown over it.
 */
public class ISayFragment extends Fragment {
    public static final String TAG = "ISAY_FRAGMENT";

    /** True while the screen is shown in the activity. */
    public static boolean isShowing(Activity activity) {
        return activity instanceof FragmentActivity
                && ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG) != null;
    }
}
