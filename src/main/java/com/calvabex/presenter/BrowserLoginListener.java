package com.calvabex.presenter;

/**
 * Result of a sign-in in the browser (login type "piano").
 */
public interface BrowserLoginListener {
    void onLoginSuccess();

    void onLoginFailure();
}
