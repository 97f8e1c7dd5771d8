/* Stand-in (stubs/): the IMA SDK's AdsRequest, the ad tag URL (and fetch timeout) that the stand-in AdsLoader requests. */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {

    String adTagUrl;
    float vastLoadTimeoutMs = -1;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    /**
     * @param vastLoadTimeoutMs how long the fetch of the VAST may take; not positive = the default
     */
    public void setVastLoadTimeout(float vastLoadTimeoutMs) {
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
    }
}
