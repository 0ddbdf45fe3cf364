/*
 * Keeps one Google Mobile Ads interstitial for the moment the app comes to the foreground, and
 * shows it only when enough time has passed since the last recorded showing. The constructor reads
 * the interval in minutes and the ad unit id from the interstitial JSON config, falling back to
 * AppConfig defaults. showForegroundAd starts a load when no ad is held, but the load is
 * asynchronous, so that same call usually has nothing to show. When the held ad is dismissed or
 * fails to show, the load callback clears it and starts the next load. The last-shown time
 * persists in UserPrefs, and MFFragmentActivity.leaveCalled is reset to false whenever an ad
 * closes, fails to show or fails to load.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class ForegroundAd
{
    /**
     * Shared instance; getInstance rebuilds it while the ad unit id is still empty.
     */
    private static ForegroundAd foregroundAd;
    /**
     * Minutes between automatic showings.
     */
    private int intervalTime;

    /**
     * Static, so a rebuilt instance sees the id the previous one left behind.
     */
    private static String ad_unit_id;

    private final String TAG = "Current Ad: ";
    private InterstitialAd mInterstitialAd = null;

    private ForegroundAd(Context context)
    {
        String interstitialAds = AppConfig.getInterstitialAds();
        try
        {
            JSONObject object = new JSONObject(interstitialAds);
            String interval = object.optString("app_foreground_freq");

            // A value such as "30" gives 30 minutes; a non-numeric value throws, and the catch
            // below falls back to the config default.
            if (!TextUtils.isEmpty(interval))
            {
                this.intervalTime = Integer.parseInt(interval);
            }
            else
            {
                this.intervalTime = AppConfig.getForegroundTimeLimit();
            }
            ad_unit_id = object.optString("dfp_app_foreground_code");
        }
        catch (Exception e)
        {
            this.intervalTime = AppConfig.getForegroundTimeLimit();
        }
        // This covers both a missing key and a parse failure that skipped the optString call.
        if (TextUtils.isEmpty(ad_unit_id))
        {
            ad_unit_id = AppConfig.getDfpForegroundAd();
        }
    }

    public static ForegroundAd getInstance(Context context)
    {
        // Because of the empty-id check, the config is re-read on every call until an ad unit id
        // is found.
        if (foregroundAd == null || TextUtils.isEmpty(ad_unit_id))
        {
            foregroundAd = new ForegroundAd(context);
        }
        return foregroundAd;
    }

    public void showForegroundAd(Activity activity, boolean isForcefullyLoad){
        try
        {
            if (!TextUtils.isEmpty(ad_unit_id))
            {
                // This only starts an asynchronous load, so the ad it requests is not ready by the
                // check just below.
                if (mInterstitialAd == null)
                    initForegroundAd(activity);
                if (mInterstitialAd != null)
                {
                    Log.d("Foreground Ad", "Ad is loaded.");
                    Long bgFgAdTime = UserPrefs.getBgFgAdTime();
                    long currentTime = System.currentTimeMillis();
                    // With intervalTime 30 this is 30 * 60 * 1000 = 1,800,000 ms.
                    long interval = this.intervalTime * 60 * 1000L;
                    long diff = currentTime - bgFgAdTime;
                    // && binds tighter than ||, so a forced call shows regardless of both the
                    // interval and ISayFragment. Otherwise the ad needs no earlier showing or an
                    // elapsed interval, and ISayFragment must not be showing. Example: shown 20
                    // minutes ago with a 30-minute interval gives a diff of 1,200,000, which is
                    // below 1,800,000, so nothing is shown.
                    if (isForcefullyLoad || (bgFgAdTime == 0 || diff > interval) && ! ISayFragment.isShowing(activity))
                    {
                        mInterstitialAd.show(activity);
                        // Forced showings leave the stored time alone, so they don't restart the
                        // interval.
                        if (!isForcefullyLoad)
                        {
                            UserPrefs.setBgFgAdTime(System.currentTimeMillis());
                        }
                        Log.d("Foreground Ad", "Ad displayed.");
                    }
                    else
                    {
                        Log.d("Foreground Ad", "Ad is not ready.");
                    }
                }
                else
                {
                    Log.d("Foreground Ad", "Ad is not loaded.");
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Starts a load only when no ad is held and an ad unit id is set.
     */
    public void initForegroundAd(Activity activity)
    {
        try
        {
            if (mInterstitialAd == null)
            {
                if (!TextUtils.isEmpty(ad_unit_id))
                {
                    loadDFPInterstitial(activity);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The activity captured here is reused for the reload after the ad closes.
     */
    private void loadDFPInterstitial(Activity activity)
    {
        InterstitialAd.load(activity, this.ad_unit_id, AdUtils.createDFPAdRequest(activity), new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
            {
                // The stored ad stays until it is dismissed or fails to show, and it is shown each
                // time the interval check passes.
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        mInterstitialAd = null;
                        Log.d("DfpInterstitial", "onAdClosed");
                        MFFragmentActivity.leaveCalled = false;
                        // This reload works only because the ad was cleared first;
                        // initForegroundAd skips loading while an ad is held.
                        initForegroundAd(activity);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        mInterstitialAd = null;
                        Log.d("DfpInterstitial", String.format("onAdFailedToLoad (%s)", adError.getCause()));
                        MFFragmentActivity.leaveCalled = false;
                        initForegroundAd(activity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("DfpInterstitial", "onAdLoaded");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
            {
                // No retry is scheduled here; mInterstitialAd stays null, so the next
                // showForegroundAd call starts a fresh load.
                Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
                MFFragmentActivity.leaveCalled = false;
            }
        });
    }


}
