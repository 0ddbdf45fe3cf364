/*
 * Stand-in for the Nativo SDK (a native-ad service, not rebuilt here): only the members the app
 * calls. Its ad server is replaced by the section URL the app configures: a JSON list of the
 * sponsored articles ({"ads": [{"ad_id", "title", "author", "date", "image", "article_url"}]}).
 */
package net.nativo.sdk.ntvcore;

import org.json.JSONObject;

import java.util.Date;

/** One sponsored article. */
public class NtvAdData {
    private final int mAdId;
    private final JSONObject mJson;

    NtvAdData(JSONObject json) {
        mJson = json;
        mAdId = json.optInt("ad_id");
    }

    int getAdId() { return mAdId; }

    public String getTitle() { return mJson.optString("title"); }

    public String getAuthorName() { return mJson.optString("author"); }

    public Date getDate() { return new Date(mJson.optLong("date") * 1000); }

    public String getPreviewImageUrl() { return mJson.optString("image"); }

    public String getSponsoredArticleURL() { return mJson.optString("article_url"); }
}
