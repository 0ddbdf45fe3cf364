/*
 * Holds one alert read from a JSON object and compares alerts on id, title and message together,
 * so items from two separate parses count as equal when all three match.
 */
package com.calvabex.alerttable;

import org.json.JSONObject;

import java.util.Objects;

/**
 * One alert of the alerts feed: its id, title and message.
 */
public class AlertTableItem {
    private final String mId;
    private final String mTitle;
    private final String mMessage;

    public AlertTableItem(JSONObject json) {
        mId = json.optString("id");
        mTitle = json.optString("title");
        mMessage = json.optString("message");
    }

    public String getTitle() { return mTitle; }

    public String getMessage() { return mMessage; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlertTableItem)) return false;
        AlertTableItem other = (AlertTableItem) o;
        // optString gives "" for a missing key and never null, so these equals calls cannot fail
        // on a null field.
        return mId.equals(other.mId) && mTitle.equals(other.mTitle) && mMessage.equals(other.mMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mTitle, mMessage);
    }
}
