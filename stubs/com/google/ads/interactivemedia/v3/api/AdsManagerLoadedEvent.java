/* Stand-in (stubs/): the IMA SDK's AdsManagerLoadedEvent, handed to the AdsLoader's listeners once the requested VAST has ads to play. */
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {

    private final AdsManager adsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }
}
