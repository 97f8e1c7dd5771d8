/* Stand-in (stubs/): the IMA SDK's AdsRenderingSettings, the options an AdsManager plays its ads with. */
package com.google.ads.interactivemedia.v3.api;

public class AdsRenderingSettings {

    /**
     * This stub has only this option; IMA's rendering settings have many more.
     */
    double playAdsAfterTime = -1;

    AdsRenderingSettings() {
    }

    /**
     * Ad breaks scheduled before this content time (seconds) are skipped; -1 plays every break.
     */
    public void setPlayAdsAfterTime(double playAdsAfterTime) {
        this.playAdsAfterTime = playAdsAfterTime;
    }
}
