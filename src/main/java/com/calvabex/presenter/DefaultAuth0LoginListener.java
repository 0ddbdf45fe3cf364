package com.calvabex.presenter;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.utils.UserPrefs;

/**
 * Stores the result of an auth0 sign-in or sign-out in the user's preferences.
 */
public class DefaultAuth0LoginListener {

    public void onLoginSuccess(String userName) {
        UserPrefs.setAuth0LoggedIn(true);
        UserPrefs.setAuth0UserName(userName);
        FBAnalytics.setLoggedInProperty(true);
    }

    public void onLoginFailure() {
    }

    public void onLogout() {
        UserPrefs.setAuth0LoggedIn(false);
        UserPrefs.setAuth0UserName("");
        FBAnalytics.setLoggedInProperty(false);
    }
}
