package com.calvabex.presenter;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

/** What the IMA audio ad manager asks of the player that shows its ads. */
public interface ImaAdListener {
    void playAudioAd(AdMediaInfo adMediaInfo);

    void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl);

    void onAdError(AdErrorEvent adErrorEvent);
}
