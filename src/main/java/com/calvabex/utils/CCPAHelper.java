package com.calvabex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CCPAHelper class is a utility class that provides methods for managing
 * CCPA (California Consumer Privacy Act) related functionality in an Android app.
 */
public class CCPAHelper
{
    /**
     * IAB US Privacy string for a user who has not opted out of sale: version 1, notice given,
     * third character N means no opt-out, fourth N.
     */
    private static final String OPT_IN = "1YNN";
    /**
     * The same string with the third character Y, marking an opt-out of sale; it differs from
     * OPT_IN only in that position.
     */
    private static final String OPT_OUT = "1YYN";
    private static final String CCPA_NA = "1---";

    /**
     * The setOptInPrefs method sets the OptIn preference based on the provided boolean
     * value. It also performs various actions related to CCPA compliance, such as logging analytics
     * events and setting data processing options for advertisements.
     *
     * @param optIn A boolean value indicating whether the user has opted in (true) or opted out (false).
     */
    public static void setOptInPrefs( boolean optIn )
    {
        // A true argument turns Do Not Sell ON. It logs "DNS ON" and stores OPT_OUT with gad_rdp
        // 1, so the flag means "do not sell" rather than consent.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences( MFApp.getContext() );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as the text "true" or "false"; getSettings reads it back with "false" as the
        // default.
        editor.putString( "cdns", String.valueOf( optIn ) );
        if ( optIn )
        {
            FBAnalytics.logEvent( new FBAnalytics.EventBuilder( "CCPA" )
                                          .add( FBAnalytics.Param.CCPA_ITEM, "DNS ON" ).build() );
            WhizGoogleAnalytics.logEvent( "CCPA", "Selection", "DNS ON" );
            editor.putInt( "gad_rdp", 1 );
            editor.putString( "IABUSPrivacy_String", OPT_OUT );
            // Enables Limited Data Use with explicit country and state arguments;
            // setDefaultsForAppStart passes 0, 0 instead.
            AdSettings.setDataProcessingOptions( new String[]{ "LDU" }, 1, 1000 );
        }
        else
        {
            FBAnalytics.logEvent( new FBAnalytics.EventBuilder( "CCPA" )
                                          .add( FBAnalytics.Param.CCPA_ITEM, "DNS OFF" ).build() );
            WhizGoogleAnalytics.logEvent( "CCPA", "Selection", "DNS OFF" );
            editor.putInt( "gad_rdp", 0 );
            editor.putString( "IABUSPrivacy_String", OPT_IN );
            // An empty options array clears Limited Data Use.
            AdSettings.setDataProcessingOptions( new String[]{} );
        }
        // commit() writes synchronously, so a getSettings call right after this returns already
        // sees the new values.
        editor.commit();
    }

    /**
     * The "sendDataRequestEmail" method sends a data request email to a specified email address.
     * It retrieves the app instance ID and installation ID asynchronously, and then calls the
     * "sendDataRequestEmail" method to send the email.
     *
     * @param context A reference to the Android context, used to access the current application
     * context and perform operations related to Firebase and email sending.
     * @param isDelete A boolean value indicating whether the request is for data deletion (true)
     * or for data review (false).
     */
    public static void sendDataRequestEmail( Context context, final boolean isDelete )
    {

        // Both IDs are fetched one after the other, and a failed lookup becomes "NOT FOUND". The
        // email is therefore always offered, even when Firebase returns no ID.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance( MFApp.getContext() );
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener( faidTask -> {
            String faid = faidTask.isSuccessful() ? faidTask.getResult() : "NOT FOUND";
            FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
            firebaseInstallations.getId().addOnCompleteListener( fiidTask -> {
                String fiid = fiidTask.isSuccessful() ? fiidTask.getResult() : "NOT FOUND";

                // The email and upload record the current installation ID before the deletion
                // below runs, so the request names the ID being deleted.
                sendDataRequestEmail( faid, fiid, context, isDelete );
                if ( isDelete )
                {
                    // The outcome of the deletion is only logged; the email is offered whether it
                    // succeeds or fails.
                    FirebaseInstallations.getInstance().delete()
                            .addOnSuccessListener( aVoid -> Log.i( "MF", "Firebase data successfully deleted" ) )
                            .addOnFailureListener( e -> {
                                Log.i( "MF", "ERROR deleting Firebase data..." );
                                e.printStackTrace();
                            } );
                }
            } );
        } );
    }

    /**
     * The "sendDataRequestEmail" method is responsible for sending an email to a specified address
     * with information and details related to a data request. It includes the user's app instance
     * ID, FID, and token.
     *
     * @param faid FAID (Firebase Analytics App Instance ID) of the app
     * @param fiid FIID (Firebase Installation ID) of the app
     * @param context A reference to the application context, which provides access to system
     * resources and information about the app's environment.
     * @param isDelete IsApp Data Deletion Request
     */
    private static void sendDataRequestEmail( String faid, String fiid, Context context,
            final boolean isDelete )
    {
        String email = AppConfig.getCcpaEmail();
        String subject = ( isDelete ? "Delete" : "Request" )
                + " My Data: " + Utils.getAppName( context );

        String pushToken = UserPrefs.getPushToken();
        // TextUtils.isEmpty treats null as empty, so a missing token drops its whole line from the
        // body.
        String pushTokenLine = TextUtils.isEmpty( pushToken ) ? "" : "\nTokenFB: " + pushToken;

        String uaTokenID = UserPrefs.getUAChannelID();
        String uaTokenLine = TextUtils.isEmpty( uaTokenID ) ? "" : "\nTokenUA: " + uaTokenID;

        String clientID = WhizGoogleAnalytics.getClientId();

        String faidLine = "\n\nFAID: " + faid;
        String fiidLine = "\n\nFIID: " + fiid;
        String clientIDLine = TextUtils.isEmpty( clientID ) ? "" : "\nGAID: " + clientID;
        if ( isDelete )
        {
            // org.json removes a key when its value is null, so tokens that are unset are simply
            // absent from the upload.
            JSONObject privacyJson = new JSONObject();
            try
            {
                privacyJson.put( "App Name", Utils.getAppName( context ) );
                privacyJson.put( "App Version", context.getString( R.string.appVersionString ) );
                privacyJson.put( "PubID", String.valueOf( Utils.getCurrentPubId() ) );
                privacyJson.put( "TokenFB", pushToken );
                privacyJson.put( "TokenUA", uaTokenID );
                privacyJson.put( "GAID", clientID );
                privacyJson.put( "FAID", faid );
                privacyJson.put( "FIID", fiid );
                // CAU is true when the user accepted CCPA or the device is flagged as in
                // California.
                privacyJson.put( "CAU", UserPrefs.isCCPAAccpeted()
                        || UserPrefs.isCCPADeviceInCA() );
            }
            catch ( JSONException e )
            {
                // On failure the object keeps the fields put before the exception and is still
                // uploaded.
                e.printStackTrace();
            }

            // The upload is queued only for deletion requests, before any email app opens, and it
            // does not depend on the email being sent.
            sendDataToWhiz( privacyJson );
        }
        // The placeholders and marker lines are meant for the user to edit above the marker;
        // everything below it identifies this install.
        String body = "Hi," +
                "\nI would like to " + ( isDelete ? "DELETE" : "REVIEW" ) + " my data collected " +
                "by " + Utils.getAppName( context ) + "." +
                "\n\nMy zipcode: <enter your zipcode>\n" +
                "\n<--ENTER ANY OTHER FEEDBACK BELOW-->\n" +
                "\n\n<< APP INFORMATION BELOW. DO NOT MODIFY >>\n\n" +
                "\n" + Utils.getAppName( context ) + " Android Version: "
                + context.getString( R.string.appVersionString ) +
                "\nSystem OS Version: " + Build.VERSION.RELEASE
                + " (" + Build.DISPLAY + ")" +
                "\nDevice Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ")" +
                pushTokenLine + uaTokenLine + faidLine + fiidLine + clientIDLine +
                "\nCAU: " + ( UserPrefs.isCCPAAccpeted() || UserPrefs.isCCPADeviceInCA() );

        FBAnalytics.logEvent( new FBAnalytics.EventBuilder( "CCPA" )
                                      .add( FBAnalytics.Param.CCPA_ITEM, ( isDelete ? "Delete" : "Request" )
                                              + " My Data" ).build() );
        WhizGoogleAnalytics.logEvent( "CCPA", "Selection",
                ( isDelete ? "Delete" : "Request" ) + " My Data" );

        boolean isEmailIntentSuccessful = false;
        try
        {
            // A null intent counts as a failure here and leads to the generic fallback below.
            Intent emailIntent = Utils.findEmailIntent( AppConfig.getCcpaEmail(), subject, body );
            if ( emailIntent != null )
            {
                context.startActivity( emailIntent );
                isEmailIntentSuccessful = true;
            }
        }
        catch ( ActivityNotFoundException e )
        {
            // No Email Apps found
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        // Fallback when no direct email intent could be started. The chooser title reads "Request
        // My Data" for deletion requests as well.
        if ( !isEmailIntentSuccessful )
        {
            Intent emailIntent = new Intent( Intent.ACTION_SEND );
            emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ email } );
            emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
            emailIntent.putExtra( Intent.EXTRA_TEXT, body );
            emailIntent.setType( "message/rfc822" );
            Intent chooser = Intent.createChooser( emailIntent, "Request My Data" );
            context.startActivity( chooser );
        }
    }

    /**
     * The sendDataToWhiz method sends data to a specified URL by creating a WorkManager Work
     * Request and enqueuing it.
     *
     * @param jsonData The jsonData parameter is a JSONObject that represents the data you want
     * to send to the server. It contains the information that needs to be passed to the
     * CCPADataUploader worker. The data should be in JSON format and can contain any relevant
     * information required by the server.
     */
    private static void sendDataToWhiz( JSONObject jsonData )
    {
        // With CCPA disabled or no data URL, the JSON is dropped without any upload.
        if ( AppConfig.isCCPAEnabled() && !TextUtils.isEmpty( AppConfig.getCcpaDataUrl() ) )
        {
            // WorkManager input Data is limited to 10240 bytes, so the serialized JSON must stay
            // under that size.
            Data data = new Data.Builder()
                    .putString( "URL", AppConfig.getCcpaDataUrl() )
                    .putString( "CCPA-DATA", jsonData.toString() )
                    .build();

            // The work waits in WorkManager until a network is connected, and it survives the app
            // being closed.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType( NetworkType.CONNECTED )
                    .build();

            OneTimeWorkRequest ccpaDataUploader = new OneTimeWorkRequest.Builder( CCPADataUploader.class )
                    .setConstraints( constraints )
                    .setInputData( data )
                    .build();

            WorkManager.getInstance( MFApp.getContext() ).enqueue( ccpaDataUploader );
        }
    }

    /**
     * The {@code CCPADataUploader} class is a worker class that defines the work to be performed
     * in the {@code doWork()} method. The {@code doWork()} method is called asynchronously when
     * the work is scheduled to run.
     * <p>
     * The {@code doWork()} method defines the work that needs to be performed in the background.
     * <p>
     * Thus, when the worker runs, it first retrieves the input data from the parameters using
     * the {@code getInputData()} method. The input data consists of a URL string (retrieved using
     * the {@code getString("URL")} method) and a JSON string (retrieved using the
     * {@code getString("CCPA-DATA")} method) that represents the data to send to the server.
     * <p>
     * The method then creates a request body using the JSON string and the media type
     * "application/json". It creates an instance of OkHttpClient and creates a request with the
     * specified URL, the Content-Type header, and a POST method with the request body.
     * <p>
     * Inside a try-catch block, the method executes the request using the OkHttpClient's
     * newCall(request).execute() method and logs the response.
     * <p>
     * After the try-catch block, it checks if the response is not null and if the response code
     * is 200 (indicating a successful upload). If this is the case, it returns a successful
     * result by calling the Result.success() method. Otherwise, it returns a failure result by
     * calling the Result.failure() method.
     */
    public static class CCPADataUploader extends Worker
    {
        public CCPADataUploader( @NonNull Context context, @NonNull WorkerParameters params )
        {
            super( context, params );
        }

        @NonNull
        @Override
        public Result doWork()
        {
            // Both keys are always set by sendDataToWhiz, the only place that enqueues this
            // worker.
            String url = getInputData().getString( "URL" );
            String ccpaJSON = getInputData().getString( "CCPA-DATA" );
            RequestBody requestBody = RequestBody.create(
                    ccpaJSON.getBytes( StandardCharsets.UTF_8 ), MediaType.parse( "application/json" ) );
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url( url )
                    .header( "Content-Type", "application/json" )
                    .post( requestBody )
                    .build();

            Response response = null;

            try
            {
                response = client.newCall( request ).execute();
                Utils.log( "CCPADataUploader::" + response );
                // Only the status is read; the code stays readable after closing.
                response.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            // Only status 200 counts as success. Other codes, including other 2xx codes, and IO
            // errors return failure(), which WorkManager does not retry.
            return response != null && response.code() == 200 ? Result.success() : Result.failure();
        }
    }

    /**
     * The setDefaultsForAppStart method checks and sets default CCPA (California Consumer Privacy
     * Act) preferences when the app starts.
     */
    public static void setDefaultsForAppStart()
    {
        // Limited Data Use is applied at start when CCPA is disabled or the stored choice is Do
        // Not Sell; it is never cleared here.
        Settings settings = getSettings();
        if ( settings == null || settings.rdpValue == 1 )
            AdSettings.setDataProcessingOptions( new String[]{ "LDU" }, 0, 0 );
    }

    /**
     * The getSettings method retrieves the CCPA (California Consumer Privacy Act) settings.
     *
     * @return If the AppConfig.isCCPAEnabled() returns false, the method returns null. If it is true,
     * the method continues and returns the Settings object.
     */
    public static Settings getSettings()
    {
        // Callers get null whenever CCPA is disabled and must handle it.
        if ( !AppConfig.isCCPAEnabled() )
            return null;

        String def_cdns = String.valueOf( false );
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences( MFApp.getContext() );
        // Values used before any choice is saved: gad_rdp 0, OPT_IN and "false". These match what
        // setOptInPrefs(false) writes.
        int rdpValue = sharedPreferences.getInt( "gad_rdp", 0 );
        String iabValue = sharedPreferences.getString( "IABUSPrivacy_String", OPT_IN );
        String taboolaCdnsValue = sharedPreferences.getString( "cdns", def_cdns );
        return new Settings( rdpValue, iabValue, taboolaCdnsValue );
    }


    /**
     * The Settings class represents CCPA settings with three fields:
     * rdpValue, iabValue, and taboolaCdnsValue.
     */
    public static class Settings
    {
        public final int rdpValue;
        public final String iabValue;
        public final String taboolaCdnsValue;

        public Settings( int rdpValue, String iabValue, String taboolaCdnsValue )
        {
            this.rdpValue = rdpValue;
            this.iabValue = iabValue;
            this.taboolaCdnsValue = taboolaCdnsValue;
        }
    }
}
