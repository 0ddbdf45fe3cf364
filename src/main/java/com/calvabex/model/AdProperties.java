/*
 * Reads the inline banner frequency and start row from a JSON object text and keeps both as
 * strings, with "" meaning that a value is unset.
 */
package com.calvabex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Inline banner placement of a list: frequency and first row, as integer text ("" = unset). */
public class AdProperties {
    private String mSectionInlineFreq = "";
    private String mSectionInlineStartRow = "";

    public AdProperties(String json) throws JSONException {
        // A null or empty json leaves both values as "". A missing key also reads as "" through
        // optString, so {"section_inline_freq":"5"} gives a frequency of "5" and a start row of
        // "". Text that is not a JSON object throws JSONException out of the constructor.
        if (!TextUtils.isEmpty(json)) {
            JSONObject obj = new JSONObject(json);
            mSectionInlineFreq = obj.optString("section_inline_freq");
            mSectionInlineStartRow = obj.optString("section_inline_start_row");
        }
    }

    public String getSectionInlineFreq() {
        return mSectionInlineFreq;
    }

    public String getSectionInlineStartRow() {
        return mSectionInlineStartRow;
    }
}
