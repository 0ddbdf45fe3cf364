package com.calvabex.ads;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video pre-roll settings of a section (its "video_ads" JSON): the IMA ad tag.
 */
public class PrerollAdProperties {
    private final String mVideoAdCode;

    private PrerollAdProperties(String videoAdCode) {
        mVideoAdCode = videoAdCode;
    }

    /** Null when the section has no valid pre-roll settings. */
    public static PrerollAdProperties forSection(String sectionPrerollJson) {
        if (TextUtils.isEmpty(sectionPrerollJson)) {
            return null;
        }
        try {
            String adTag = new JSONObject(sectionPrerollJson).optString("ad_tag_url");
            return TextUtils.isEmpty(adTag) ? null : new PrerollAdProperties(adTag);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The IMA ad tag URL. */
    public String getVideoAdCode() {
        return mVideoAdCode;
    }
}
