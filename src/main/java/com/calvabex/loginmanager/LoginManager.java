/*
 * Decides whether a user counts as logged in, reads back the stored user name, posts entered
 * credentials to a login endpoint, renews a stored session and picks which login screen to open.
 * Every path finds its endpoint the same way. It uses the configured login URL, or, when that is
 * empty, the authentication URL for login type "piano" or the authorization URL for login type
 * "auth0". Login state lives in UserPrefs as three separate flags: plain login, token
 * authorisation and the auth0 session. Purchased products are saved to ProductsTable. reLogin
 * calls validateLogin first, so flags left by another login type are cleared before any renewal.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The purpose of this class is to provide functions related user login / logout.
 * This class provides functions to display the proper login screen and
 * also to make network calls to authenticate the user if he entered the login credentials manually.
 * 
 */
public class LoginManager extends NetworkHelper {
    /**
     * Callback through which login reports its outcome; this class always passes retry as false.
     */
    public interface LoginResponseListener {
        /**
         * Notifies the listener about the login operation results.
         *
         * @param success
         *            A flag that specifies whether the login operation was successful.
         *
         * @param message
         *            An error message (if any).
         *
         * @param retry
         *            For internal use.
         *
         * @param validLogin
         *            A flag that specifies whether the credentials are valid.
         */
        void onLoginResponseReceived(boolean success, String message, boolean retry, boolean validLogin);
    }

    /**
     * Checks whether the trial version is enabled and if the user is logged in using
     * valid credentials, etc.
     *
     * @return True if the user is logged in or if the trial version is currently in use.
     *         False otherwise.
     */
    public static boolean isLoggedIn(){
        // A free-content subscription counts as logged in even when none of the three login flags
        // is set.
        if(UserPrefs.isSubscribedToFreeContent())
            return true;
        // Any one of the three session kinds is enough here; whether it matches the configured
        // login type is only checked by validateLogin during reLogin.
        return UserPrefs.isLoggedIn() ||
                UserPrefs.getAuthorisation() ||
                UserPrefs.isAuth0LoggedIn();
    }
    
    /**
     * Returns null when the noLogin resource is true, when no login endpoint resolves, when free
     * content is active, when no session flag is set, or when anything throws.
     */
    public static String getLoggedInUserName(){
        String user = null;
        String url;
        try {
            Context context = MFApp.getContext();
            if(!context.getResources().getBoolean(R.bool.noLogin)){
                url =  AppConfig.getLoginUrl();
                // The fallback applies only when the login URL is empty; a non-empty login URL
                // wins whatever the login type, and the type comparison ignores case.
                if(TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
                    url =  AppConfig.getAuthenticationUrl();
                } else if( TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                    url = AppConfig.getAuthorizationUrl();
                }

                // A free-content user gets no name even though isLoggedIn returns true for them.
                if(!TextUtils.isEmpty(url) && !UserPrefs.isSubscribedToFreeContent()){
                    // The flags are checked in a fixed priority, so if several are set the plain
                    // login name wins over the token user, which wins over the auth0 name.
                    if(UserPrefs.isLoggedIn()){
                        user = UserPrefs.getLoginName();
                    }else if(UserPrefs.getAuthorisation()){
                        user = UserPrefs.getUser();
                    } else if(UserPrefs.isAuth0LoggedIn()){
                        user = UserPrefs.getAuth0UserName();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
    
    /**
     * Authenticates the user with the specified credentials.
     *
     * @param userName
     *            The Whiz user name.
     *
     * @param password
     *            The Whiz password.
     */
    public static boolean login(Context context, String userName, String password,  LoginResponseListener loginResponseListener) {
        // The request runs on the calling thread, which on Android must not be the main thread.
        // True is returned only for an HTTP 200 answer whose result is 1 and whose product array
        // is saved without error.
        try {
            String pubwsm = AppConfig.getPubWsmName();
            String postdata = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")+ "&pubname=" + pubwsm + "&device=android";
            // When the useAuthIp resource is true, the device IP from Utils is added as an auth_ip
            // field.
            if (context.getResources().getBoolean(R.bool.useAuthIp)) {
                String ip =  Utils.getDeviceIpAddress(context);
                postdata+="&auth_ip="+ip;
            }

            String url = AppConfig.getLoginUrl();
            if(TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
                url = AppConfig.getAuthenticationUrl();
            } else if( TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                url = AppConfig.getAuthorizationUrl();
            }

            // If no endpoint resolved, new URL throws, and the catch below reports failure through
            // the listener.
            URL targetURL = new URL(url);
            // The cast requires an https endpoint; any other connection type throws here and ends
            // in the catch.
            HttpsURLConnection connection = (HttpsURLConnection) targetURL.openConnection();
            String userAgent = System.getProperty("http.agent") + " Whiz-App";
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");

            // The same credentials also go in an HTTP Basic Authorization header: Base64 of
            // user:password without line breaks, so a:b becomes YTpi.
            String basicAuth = userName + ":" + password;
            byte[] b = basicAuth.getBytes(StandardCharsets.UTF_8);
            String base64 = Base64.encodeToString(b, Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + base64);

            OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(postdata);
            outputStream.flush();
            outputStream.close();

            // getResponseCode completes the request written above and blocks until the status line
            // arrives.
            int responseCode = connection.getResponseCode();
            if (responseCode !=  HttpsURLConnection.HTTP_OK) {
                Utils.log("HTTP Error " + responseCode + ": " +  responseCode);

                if (loginResponseListener != null) {
                    // Only this failure path passes a message, the server's status text; the other
                    // failure paths pass null.
                    loginResponseListener.onLoginResponseReceived(false, connection.getResponseMessage(), false, false);
                }
                return false;
            }

            InputStream inputStream = null;
            // A gzip body is unwrapped here; any other content encoding is read as is.
            if ("gzip".equals(connection.getContentEncoding())) {
                inputStream = new GZIPInputStream(connection.getInputStream());
            } else {
                inputStream = connection.getInputStream();
            }
            String response = readInputStream(inputStream, 0L);
            JSONObject json = new JSONObject(response);
            // result arrives as a string and is parsed as an integer; a non-numeric value throws
            // and ends as a failed login. Only 1 means subscribed.
            int  subscribed = Integer.parseInt(json.getString("result"));
            if (subscribed == 1) {
                JSONArray jsonArray = json.getJSONArray("response");
                // The product array is saved to ProductsTable, which Subscription later reads to
                // decide access to paid content.
                ProductsTable productsTable = new ProductsTable();
                productsTable.addProducts(jsonArray);

                if (loginResponseListener != null) {
                    loginResponseListener.onLoginResponseReceived(true, null, false, true);
                }

                // login writes no UserPrefs login flag, name or password itself; only the product
                // list is saved.
                return true;
            } else {
                if (loginResponseListener != null) {
                    loginResponseListener.onLoginResponseReceived(false, null, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (loginResponseListener != null) {
                loginResponseListener.onLoginResponseReceived(false, null, false, false);
            }
        }
        // Reached after a result other than 1 or after an exception, both already reported to the
        // listener.
        return false;
    }

    /**
     * Renews whatever session is stored. It first clears flags that do not match the login type.
     * When an endpoint resolves, it repeats the plain login with the saved name and password, or
     * refreshes the token authorisation. With no endpoint, a stored plain login is signed out. The
     * plain login runs synchronously on this thread, while the token refresh runs on its own
     * thread. An auth0 session is left unchanged. Exceptions are printed and swallowed.
     */
    public static void reLogin(final Context context) {
        try{
            validateLogin(context);
            // Read after validateLogin, which may have cleared this flag when the login type is
            // not "whiz".
            boolean isLoggedIn = UserPrefs.isLoggedIn();
            String url = AppConfig.getLoginUrl();
            if(TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
                url = AppConfig.getAuthenticationUrl();
            } else if(TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                url = AppConfig.getAuthorizationUrl();
            }

            boolean isLoginUrl = url != null && url.length() > 0;
            // The branches are exclusive and ordered: a plain login takes precedence, so token
            // authorisation is refreshed only when the plain flag is off.
            if (isLoginUrl && isLoggedIn) {
                String uname = UserPrefs.getLoginName();
                String pwd   = UserPrefs.getPassword();
                // The listener is null, so the outcome shows only in the product table; a failed
                // attempt leaves the logged-in flag set.
                login(context, uname, pwd, null);
            } else if (!isLoginUrl && isLoggedIn) {
                // With no endpoint configured, the stored plain login is erased and the analytics
                // logged-in property is reset.
                UserPrefs.setLoggedIn(false);
                UserPrefs.setLoginName("");
                FBAnalytics.setLoggedInProperty(false);
                UserPrefs.setPassword("");
            } else if (isLoginUrl && UserPrefs.getAuthorisation()){
                doPianoLogin(context);
            } else if (isLoginUrl && UserPrefs.isAuth0LoggedIn()){
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the saved refresh token as JSON {"refresh_token": ...} to the authorization URL on a
     * new thread and hands the reply to parseJson. It returns at once. Any failure, including an
     * error status that makes getInputStream throw, is only printed and leaves the stored tokens
     * unchanged.
     */
    private static void doPianoLogin(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String refreshToken = UserPrefs.getRefreshToken();
                    String urlPath = AppConfig.getAuthorizationUrl();
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlPath).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("refresh_token", refreshToken);

                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    // writeBytes writes only the low byte of each char, so the JSON must be ASCII
                    // to arrive intact.
                    os.writeBytes(jsonParam.toString());
                    os.flush();
                    os.close();

                    BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    StringBuilder sb = new StringBuilder();
                    String output;

                    // readLine strips line ends, so each line is rejoined with a newline; JSON
                    // parsing ignores the extra whitespace.
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }

                    connection.disconnect();
                    String response = sb.toString();
                    parseJson(context, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stores a token reply. result, access_token, refresh_token and a non-empty response array
     * must all be present, even when the result is not 1; otherwise the catch clears
     * authorisation. On result 1 it saves the tokens, the first product's expire_date and
     * product_code and the whole product array, then returns true. Any other result or parse error
     * sets authorisation to false and returns false, keeping the old tokens.
     */
    private static boolean parseJson(Context context, String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean authorized  = (json.getInt("result") == 1);
            String accessToken  = json.getString("access_token");
            String refreshToken = json.getString("refresh_token");
            JSONArray jsonArray = json.getJSONArray("response");
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            if (authorized) {
                long expiry = jsonObject.getLong("expire_date");
                String productCode = jsonObject.getString("product_code");
                UserPrefs.setAccessToken(accessToken);
                UserPrefs.setRefreshToken(refreshToken);
                UserPrefs.setAuthorisation(true);
                // The expiry is stored as the decimal text of the long, so 12345 becomes "12345".
                UserPrefs.setExpiryDate(expiry + "");
                UserPrefs.setProductCode(productCode);

                ProductsTable productsTable = new ProductsTable();
                productsTable.addProducts(jsonArray);
                return true;
            } else {
                UserPrefs.setAuthorisation(false);
            }
        } catch (Exception e) {
            UserPrefs.setAuthorisation(false);
        }
        return false;
    }

    /**
     * Clears a session that belongs to a login type other than the configured one. A plain login
     * loses only its flag when the type is not "whiz". Token authorisation loses its tokens, user,
     * expiry, product code and saved products when the type is not "piano". An auth0 session is
     * logged out when the type is not "auth0"; the context must then be an Activity, or the cast
     * throws. An empty login type changes nothing, and the else-if chain clears at most one kind
     * of session per call.
     */
    private static void validateLogin(Context context){
         String loginType = AppConfig.getLoginType();
        if(!TextUtils.isEmpty(loginType) && UserPrefs.isLoggedIn() && !loginType.equalsIgnoreCase("whiz")){
            UserPrefs.setLoggedIn(false);
        } else if(!TextUtils.isEmpty(loginType) && UserPrefs.getAuthorisation() && !loginType.equalsIgnoreCase("piano")){
            UserPrefs.setAuthorisation(false);
            UserPrefs.setAccessToken("");
            UserPrefs.setRefreshToken("");
            UserPrefs.setUser("");
            UserPrefs.setExpiryDate("");
            UserPrefs.setProductCode("");
            UserPrefs.setAccessTokenExpiry("");
            new ProductsTable().deleteAll();
        } else if(!TextUtils.isEmpty(loginType) && UserPrefs.isAuth0LoggedIn() && !loginType.equalsIgnoreCase("auth0")){
            MFApp mfApp = (MFApp) MFApp.getContext();
            mfApp.doAuth0Logout((Activity) context, new DefaultAuth0LoginListener());
        }
    } 
    
    /**
     * Opens a login flow and returns true on every path. With IAP in use and no platform form
     * requested, it launches SubscriptionActivity with SectionFrontActivity as the caller.
     * Otherwise, login type "piano" opens a browser login, "auth0" opens the auth0 login, and any
     * other type shows LoginDialogFragment. The first two set MFFragmentActivity.leaveCalled and
     * do nothing while offline. The auth0 and dialog paths need the activity to be an
     * MFFragmentActivity.
     */
    public static boolean showLoginPage(final FragmentActivity activity, boolean usePlatformForm) {
        final boolean shouldUseIAP = IABConfig.useIAP(activity);

        if (!usePlatformForm && shouldUseIAP) {
            Intent intent = new Intent(activity, SubscriptionActivity.class);
            intent.putExtra("CallerActivity", SectionFrontActivity.class);
            activity.startActivity(intent);
            return true;
        }

        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            if (!NetworkHelper.isNetworkConnected(activity, true)) {
                return true;
            }

            MFFragmentActivity.leaveCalled = true;
            MFApp mfApp = (MFApp) activity.getApplicationContext();
            mfApp.doBrowserLogin(activity, null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    // Only success is forwarded to analytics; a failure is ignored.
                    Blueconic.onLoginSuccess(activity);
                }

                @Override
                public void onLoginFailure() {
                }
            });

        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!MFApp.isIsOnline()) {
                return true;
            }

            MFFragmentActivity.leaveCalled = true;
            MFApp mfApp = (MFApp) MFApp.getContext().getApplicationContext();
            mfApp.doAuth0Login((MFFragmentActivity) activity, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            LoginDialogFragment loginFrag = new LoginDialogFragment();
            loginFrag.show(((MFFragmentActivity) activity).getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");

        }
        return true;
    }
}
