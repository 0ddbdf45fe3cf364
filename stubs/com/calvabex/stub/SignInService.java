/*
 * Stand-in for the outside sign-in services (browser sign-in for login type "piano", auth0),
 * which are not rebuilt here: every sign-in is refused, and a sign-out always succeeds.
 */
package com.calvabex.stub;

import android.app.Activity;

public class SignInService {

    /** The user name of the signed-in user, or null when the sign-in was refused. */
    public static String signIn(Activity activity, String loginType) {
        return null;
    }

    public static boolean signOut(Activity activity, String loginType) {
        return true;
    }
}
