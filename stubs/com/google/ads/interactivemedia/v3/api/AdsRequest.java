/* Stand-in (stubs/): the IMA SDK's AdsRequest, the ad tag URL (and fetch timeout) that the stand-in AdsLoader requests, or the VAST it was handed. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {

    String adTagUrl;
    String adsResponse;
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
     * A VAST document to play instead of fetching an ad tag.
     */
    public void setAdsResponse(String adsResponse) {
        this.adsResponse = adsResponse;
    }

    /**
     * Where the content is; the stand-in plays pre-rolls only, so it never asks.
     */
    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
    }

    /**
     * @param vastLoadTimeoutMs how long the fetch of the VAST may take; not positive = the default
     */
    public void setVastLoadTimeout(float vastLoadTimeoutMs) {
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
    }
}
