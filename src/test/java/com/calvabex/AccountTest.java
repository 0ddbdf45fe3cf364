/*
 * Robolectric tests of the account flows, driven through the app's menu, dialogs and screens
 * against a local login server started by AppTestBase. Each test first waits until the section
 * front has its sections, then acts as the reader would and polls with waitFor until the
 * asynchronous login or refresh result arrives. Subscription.getStatus() for one paid Sports item
 * is the shared measure: 0 when logged out, 2 with the "premium" product, and 1 once a logged-in
 * user's product has been withdrawn. The re-login test runs MFApp.onCreate() again to stand for a
 * fresh start of the app with stored credentials.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Login, re-login, logout, the subscription check and the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * get() returns the activity of the controller that AppTestBase launched once the sections
     * have loaded.
     */
    private SectionFrontActivity startApp() throws Exception {
        return AppTestBase.<SectionFrontActivity>launchAndWaitForSections().get();
    }

    private LoginDialogFragment openLoginDialog(SectionFrontActivity activity) {
        // Opens the dialog through the same menu handler a tap would use.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        // The dialog is added by a fragment transaction posted to the main looper, so the looper
        // has to run before the tag lookup can find it.
        waitForIdle();
        return (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT");
    }

    private static void waitForIdle() {
        // This runs the main-thread tasks that are already due, without moving the clock forward.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void enter(LoginDialogFragment dialog, String user, String password) {
        ((EditText) dialog.requireView().findViewById(R.id.etUserName)).setText(user);
        ((EditText) dialog.requireView().findViewById(R.id.etPassword)).setText(password);
        // Only the click is made here; the login request runs asynchronously, so each caller polls
        // for its result.
        dialog.requireView().findViewById(R.id.btnLogin).performClick();
    }

    /** A paid item of the Sports section, whose product is "premium". */
    private static ContentTable.ContentItem paidSportsItem() {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setSectionId(20);
        item.setIsPaid(true);
        return item;
    }

    @Test
    public void loginFromTheMenuShowsTheServersMessageThenLogsIn() throws Exception {
        SectionFrontActivity activity = startApp();
        LoginDialogFragment dialog = openLoginDialog(activity);
        enter(dialog, "reader", "wrong");
        TextView error = dialog.requireView().findViewById(R.id.tvError);
        // The error line must show the server's own message word for word, not a local text.
        assertTrue(waitFor(() -> error.getText().toString().equals("Unauthorized")));
        assertFalse(LoginManager.isLoggedIn());

        enter(dialog, "reader", "secret");
        // The test waits for both the stored login and the dismissal of the dialog, because the
        // dialog closes only after a successful login.
        assertTrue(waitFor(() -> LoginManager.isLoggedIn() && !dialog.isAdded()));
        assertEquals("reader", LoginManager.getLoggedInUserName());
        assertEquals("You are logged in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        LoginDialogFragment dialog = openLoginDialog(startApp());
        enter(dialog, "reader", "");
        // The check happens when the button is clicked, so the message is already set and no
        // waiting is needed.
        assertEquals("Please enter your user name and password.",
                ((TextView) dialog.requireView().findViewById(R.id.tvError)).getText().toString());
        // The stored flag is checked directly, so the test would also catch a login that was saved
        // without a request.
        assertFalse(UserPrefs.isLoggedIn());
    }

    /** A paying user, made by the test alone: the sample users have no product. */
    private void startLoginServerWithAPayingUser() throws Exception {
        File users = File.createTempFile("users", ".json");
        // The user file has one user with the "premium" product, an expire_date of 0 and the
        // refresh token "refresh-1", which the piano part of the re-login test exchanges later.
        Files.writeString(users.toPath(), "[{\"username\":\"payer\",\"password\":\"pw\",\"refresh_token\":\"refresh-1\","
                + "\"products\":[{\"product_code\":\"premium\",\"expire_date\":0}]}]");
        startLoginServer(users);
    }

    @Test
    public void subscriptionStatusFollowsTheLoginsProducts() throws Exception {
        startLoginServerWithAPayingUser();
        SectionFrontActivity activity = startApp();
        // Before any login the paid item reads as 0.
        assertEquals(0, Subscription.getStatus(activity, paidSportsItem()));

        enter(openLoginDialog(activity), "payer", "pw");
        assertTrue(waitFor(LoginManager::isLoggedIn));
        // After the paying user logs in, the same item reads as 2.
        assertEquals(2, Subscription.getStatus(activity, paidSportsItem()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        // Logout from the menu is checked at once, without waitFor, so it has to take effect
        // synchronously.
        assertFalse(LoginManager.isLoggedIn());
        assertEquals(0, Subscription.getStatus(activity, paidSportsItem()));
    }

    @Test
    public void reLoginAtStartRefreshesStoredCredentialsAndPianoTokens() throws Exception {
        startLoginServerWithAPayingUser();
        startApp();
        // These values make the app believe a login was kept from an earlier run, so that
        // onCreate() logs in again with the stored name and password.
        UserPrefs.setLoggedIn(true);
        UserPrefs.setLoginName("payer");
        UserPrefs.setPassword("pw");
        MFApp app = (MFApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertTrue(waitFor(() -> Subscription.getStatus(app, paidSportsItem()) == 2));

        // The server withdraws the product: the next start's re-login keeps the server's list.
        File users = File.createTempFile("users", ".json");
        // The same user without products: after re-login the status falls to 1 instead of staying
        // at 2, which shows the server's list replaced the stored one.
        Files.writeString(users.toPath(), "[{\"username\":\"payer\",\"password\":\"pw\",\"products\":[]}]");
        startLoginServer(users);
        app.onCreate();
        assertTrue(waitFor(() -> Subscription.getStatus(app, paidSportsItem()) == 1));
        // The paying user is served again, because the piano exchange that follows needs that
        // user's refresh token.
        startLoginServerWithAPayingUser();

        // A piano login: the refresh token is exchanged for new tokens and the products.
        new ProductsTable().deleteAll();
        UserPrefs.setLoggedIn(false);
        // This switches the login type to piano, with sign-in and refresh addresses on the local
        // test server.
        AppConfig.readFromJson(new JSONObject().put("login_type", "piano")
                .put("authentication_url", "https://127.0.0.1:8443/login")
                .put("authorization_url", "https://127.0.0.1:8443/refresh"));
        UserPrefs.setAuthorisation(true);
        UserPrefs.setRefreshToken("refresh-1");
        app.onCreate();
        assertTrue(waitFor(() -> Subscription.getStatus(app, paidSportsItem()) == 2));
        // The refresh must hand back a new token that replaces the stored one.
        assertFalse(UserPrefs.getRefreshToken().equals("refresh-1"));

        // A token the server does not know should end in the stored authorisation being cleared on
        // the next start.
        UserPrefs.setRefreshToken("unknown");
        app.onCreate();
        assertTrue(waitFor(() -> !UserPrefs.getAuthorisation()));
    }

    @Test
    public void browserSignInIsRefusedByTheStandIn() throws Exception {
        SectionFrontActivity activity = startApp();
        // Piano login with only an authentication address: the login menu item should leave the
        // app for browser sign-in instead of opening the dialog.
        AppConfig.readFromJson(new JSONObject().put("login_type", "piano").put("authentication_url", "https://127.0.0.1:8443/login"));
        // The flag is reset first, so it can only be set by this tap.
        MFFragmentActivity.leaveCalled = false;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        assertTrue(MFFragmentActivity.leaveCalled);
        assertFalse(LoginManager.isLoggedIn());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT"));
    }

    @Test
    public void purchaseScreenAnswersUnpaid() throws Exception {
        SectionFrontActivity caller = startApp();
        // The screen receives the class of the activity that opened it in the "CallerActivity"
        // extra.
        Intent intent = new Intent(caller, SubscriptionActivity.class).putExtra("CallerActivity", SectionFrontActivity.class);
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        // A tap on subscribe ends with a refusal toast, and both the subscription flag and the
        // paid item's status stay unchanged.
        screen.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPrefs.isSubscribedToFreeContent());
        assertEquals(0, Subscription.getStatus(caller, paidSportsItem()));
    }
}
