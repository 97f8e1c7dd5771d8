/* Stand-in (stubs/): the IMA SDK's Ad, one linear ad of the fetched VAST (the JSON ad of the project's util.vast.Vast) with its pod info. */
package com.google.ads.interactivemedia.v3.api;

import org.json.JSONObject;

/**
 * IMA's Ad is an interface that the SDK fills in; in this stub it is a class that reads every
 * value from the parsed VAST JSON.
 */
public class Ad {

    /**
     * The ad as util.vast.Vast states it: ad_id, ad_title, duration (seconds), media_url,
     * media_type, tracking [{type, url}], ...
     */
    final JSONObject json;
    private final AdPodInfo podInfo;

    public Ad(JSONObject json, AdPodInfo podInfo) {
        this.json = json;
        this.podInfo = podInfo;
    }

    public String getAdId() {
        return json.optString("ad_id", "");
    }

    public String getTitle() {
        return json.optString("ad_title", "");
    }

    /**
     * @return the length of the ad in seconds
     */
    public double getDuration() {
        return json.optDouble("duration", 0);
    }

    /**
     * @return the MIME type of the ad's media, e.g. video/mp4
     */
    public String getContentType() {
        return json.optString("media_type", "");
    }

    public AdPodInfo getAdPodInfo() {
        return podInfo;
    }

    /**
     * @return the linear ad's ClickThrough URL, or null
     */
    public String getClickThruUrl() {
        return getTrackingUrl("ClickThrough");
    }

    /**
     * @return the URL of the media file the ad plays, or null
     */
    String getMediaUrl() {
        return json.optString("media_url", null);
    }

    private String getTrackingUrl(String type) {
        org.json.JSONArray tracking = json.optJSONArray("tracking");
        for (int i = 0; tracking != null && i < tracking.length(); i++) {
            JSONObject entry = tracking.optJSONObject(i);
            if (entry != null && type.equalsIgnoreCase(entry.optString("type"))) {
                return entry.optString("url", null);
            }
        }
        return null;
    }
}
