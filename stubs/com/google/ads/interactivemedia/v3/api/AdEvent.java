/* Stand-in (stubs/): the IMA SDK's AdEvent, an event of the stand-in ad service with its type and the ad it concerns. */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    /**
     * IMA defines more event types than these, such as LOG.
     */
    public enum AdEventType {
        LOADED,
        AD_BREAK_READY,
        CONTENT_PAUSE_REQUESTED,
        STARTED,
        AD_PROGRESS,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED,
        TAPPED,
        SKIPPED,
        AD_BUFFERING,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_PERIOD_STARTED,
        AD_PERIOD_ENDED,
        CLICKED,
        PAUSED,
        RESUMED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;
    private final Ad ad;

    public AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    public AdEventType getType() {
        return type;
    }

    /**
     * @return the ad the event concerns, or null for an event of the whole break
     */
    public Ad getAd() {
        return ad;
    }

    @Override
    public String toString() {
        return "AdEvent[" + type + (ad != null ? ", " + ad.getAdId() : "") + "]";
    }
}
