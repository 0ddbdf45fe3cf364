/*
 * Stand-in for the Nativo SDK (a native-ad service, not rebuilt here): only the members the app
 * calls. Its ad server is replaced by the section URL the app configures: a JSON list of the
 * sponsored articles ({"ads": [{"ad_id", "title", "author", "date", "image", "article_url"}]}).
 */
package net.nativo.sdk.ntvadtype.nativead;

/** The app's native-ad view, registered with the SDK. */
public interface NtvNativeAdInterface {
}
