package com.calvabex.ads.nativo;

import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;

/**
 * The app's native-ad view for the Nativo SDK.
 */
public class NtvNativeAd implements NtvNativeAdInterface
{
}
