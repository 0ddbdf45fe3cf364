/*
 * Stand-in for Facebook Audience Network's ad settings (an ad service, not rebuilt; the newest
 * served SDK lacks these calls): keeps the data processing options the app sets.
 */
package com.facebook.ads;

public class AdSettings {
    private static String[] sOptions = new String[0];
    private static int sCountry;
    private static int sState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        sOptions = options;
        sCountry = country;
        sState = state;
    }

    /** The options, country and state last set, as text. */
    public static String getDataProcessingOptions() {
        return String.join(",", sOptions) + " " + sCountry + " " + sState;
    }
}
