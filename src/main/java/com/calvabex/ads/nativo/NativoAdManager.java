/*
 * Starts the Nativo SDK only when the native-ad config sets nativo_show_ads to exactly "1" and
 * gives a non-empty nativo_section_url. A missing, empty or unparseable config leaves the SDK
 * untouched. When enabled, it turns off SDK error reporting and registers the app's native-ad and
 * landing-page implementations.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

import net.nativo.sdk.NativoSDK;

import org.json.JSONObject;

public class NativoAdManager
{
    public static void init(Context context)
    {
        boolean canShowAds = false;
        String nativeAds = AppConfig.getNativeAds();
        if (!TextUtils.isEmpty(nativeAds))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(nativeAds);
                String useNativo = jsonObject.optString("nativo_show_ads");
                // This is the same test NativeAdProperties.canShowNativoAds applies, but only
                // against the global config.
                if (useNativo.equals("1") && !TextUtils.isEmpty(jsonObject.optString("nativo_section_url")))
                {
                    canShowAds = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (canShowAds)
        {
            NativoSDK.init(context);
            NativoSDK.enableErrorReporting(false);
            NativoSDK.registerNativeAd(new NtvNativeAd());
            NativoSDK.registerLandingPage(new NativeLandingPage());
        }
    }
}
