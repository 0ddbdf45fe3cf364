/*
 * Turns native-ad JSON config into properties: the list positions that may hold ads, ad manager
 * codes, and Nativo and Facebook settings. Each key is applied only when present and non-empty, so
 * readProperties overwrites only the fields its JSON carries. getInstance lazily builds one shared
 * object from the global config. sectionOverride builds a new object from the global config and
 * then applies a section's JSON on top, so section values win and missing ones keep the global
 * values. The canShow methods pair an on-flag with a non-empty id or URL.
 */
package com.calvabex.ads;

import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdProperties
{
    private static NativeAdProperties nativeAdProperties;

    /**
     * Positions where ads may be inserted; stays null until a config lists at least one.
     */
    private int[] sectionContentIndexes;
    private int[] sectionContentIndexesLandscape;

    private String dfpCode;
    private String dfpCodeSold;
    private String dfpSectionContentCode;

    private boolean nativoShowAds;
    private String nativoSectionUrl;

    private boolean fbShowAds;
    private String fbSectionContentPid;

    private NativeAdProperties()
    {
        String nativeAdsJson = AppConfig.getNativeAds();
        readProperties(nativeAdsJson);
    }

    /**
     * Errors are swallowed, so fields set before a failing key keep their new values and later
     * keys are skipped.
     */
    private void readProperties(String json)
    {
        try
        {
            if (!TextUtils.isEmpty(json))
            {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray sectionContentIndexesJson = jsonObject.optJSONArray("section_content_indexes");
                if (sectionContentIndexesJson != null && sectionContentIndexesJson.length() > 0)
                {
                    int[] indexes = new int[sectionContentIndexesJson.length()];
                    for (int i = 0; i < sectionContentIndexesJson.length(); i++)
                    {
                        // The cast needs Integer entries; a value such as 2.5 throws
                        // ClassCastException, which leaves the earlier indexes in place.
                        indexes[i] = (int) sectionContentIndexesJson.get(i);
                    }
                    // Assigned only after the whole array converts, so a failing entry never
                    // leaves a partly filled array.
                    sectionContentIndexes = indexes;
                }

                String dfpCodeStr = jsonObject.optString("dfp_code");
                // optString returns "" for a missing key, so an absent key keeps the value read
                // before.
                if (dfpCodeStr.length() > 0)
                    dfpCode = dfpCodeStr;

                String dfpCodeSoldStr = jsonObject.optString("dfp_code_sold");
                if (dfpCodeSoldStr.length() > 0)
                    dfpCodeSold = dfpCodeSoldStr;

                String dfpSectionContentCodeStr = jsonObject.optString("dfp_section_content_code");
                if (dfpSectionContentCodeStr.length() > 0)
                    dfpSectionContentCode = dfpSectionContentCodeStr;

                String nativoShowAdsStr = jsonObject.optString("nativo_show_ads");
                // Only the exact string "1" enables Nativo, any other value disables it; an absent
                // or empty one keeps the setting read before.
                if (nativoShowAdsStr.length() > 0)
                    this.nativoShowAds = nativoShowAdsStr.equals("1");

                String nativoSectionUrlStr = jsonObject.optString("nativo_section_url");
                if (nativoSectionUrlStr.length() > 0)
                    nativoSectionUrl = nativoSectionUrlStr;

                String fbShowAdsStr = jsonObject.optString("fb_show_ads");
                if (fbShowAdsStr.length() > 0)
                    this.fbShowAds = fbShowAdsStr.equals("1");

                String fbSectionContentPidStr = jsonObject.optString("fb_android_section_content_pid");
                if (fbSectionContentPidStr.length() > 0)
                    fbSectionContentPid = fbSectionContentPidStr;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Built once from the config of the first call; later config changes are not picked up.
     */
    public static NativeAdProperties getInstance()
    {
        if (nativeAdProperties == null)
        {
            nativeAdProperties = new NativeAdProperties();
        }
        return nativeAdProperties;
    }

    /**
     * Leaves this object and the shared instance unchanged and returns a new object.
     */
    public NativeAdProperties sectionOverride(String json)
    {
        NativeAdProperties nativeAdProperties = new NativeAdProperties();
        nativeAdProperties.readProperties(json);
        return nativeAdProperties;
    }

    public String getDfpCode()
    {
        return dfpCode;
    }

    public String getDfpCodeSold()
    {
        return dfpCodeSold;
    }

    public String getDfpSectionContentCode()
    {
        return dfpSectionContentCode;
    }

    public boolean canShowFbAds()
    {
        // False when the flag is on but the placement id is missing or empty.
        return fbShowAds && fbSectionContentPid != null && fbSectionContentPid.length() > 0;
    }

    public String getFbSectionContentPid()
    {
        return fbSectionContentPid;
    }

    public boolean canShowNativoAds()
    {
        return nativoShowAds && nativoSectionUrl != null && nativoSectionUrl.length() > 0;
    }

    public String getNativoSectionUrl()
    {
        return nativoSectionUrl;
    }

    public int[] getSectionContentIndexes()
    {
        return sectionContentIndexes;
    }

    public int[] getSectionContentIndexesLandscape()
    {
        return sectionContentIndexesLandscape;
    }

    /**
     * Linear scan. With indexes {3, 8}, index 8 gives true and index 4 gives false; with no
     * indexes configured, every index gives false.
     */
    public boolean canInsertAtIndex(int index)
    {
        if (sectionContentIndexes != null)
        {
            for (int i : sectionContentIndexes)
            {
                if (i == index)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canInsertAds()
    {
        return sectionContentIndexes != null && sectionContentIndexes.length > 0;
    }
}
