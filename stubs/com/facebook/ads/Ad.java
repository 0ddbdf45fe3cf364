/*
 * Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
 * app calls. No ad server is reached. A placement id in the service's form ("<app id>_<placement>",
 * digits) is filled with a plain placeholder ad; any other id is refused, as the service does.
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
