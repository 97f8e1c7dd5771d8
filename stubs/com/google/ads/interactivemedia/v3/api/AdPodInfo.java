/* Stand-in (stubs/): the IMA SDK's AdPodInfo, the place of an ad in its ad break (pod) as the stand-in ad service plays it. */
package com.google.ads.interactivemedia.v3.api;

/**
 * IMA's AdPodInfo is an interface and also reports isBumper; this stub carries only these five
 * values.
 */
public class AdPodInfo {

    private final int podIndex;
    private final double timeOffset;
    private final int totalAds;
    private final int adPosition;
    private final double maxDuration;

    /**
     * @param timeOffset  seconds into the content where the break plays (0 preroll, -1 postroll)
     * @param adPosition  1-based position of the ad in the break
     * @param maxDuration seconds the whole break lasts
     */
    public AdPodInfo(int podIndex, double timeOffset, int totalAds, int adPosition, double maxDuration) {
        this.podIndex = podIndex;
        this.timeOffset = timeOffset;
        this.totalAds = totalAds;
        this.adPosition = adPosition;
        this.maxDuration = maxDuration;
    }

    public int getPodIndex() {
        return podIndex;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    public int getTotalAds() {
        return totalAds;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public double getMaxDuration() {
        return maxDuration;
    }
}
