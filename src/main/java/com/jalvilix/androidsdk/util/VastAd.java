/*
 * Wraps one ad's JSON object and exposes its fields through getters. The constructor indexes the
 * tracking array once into a map from lower-cased event type to URL lists. getTrackingEvents,
 * getEventUrls and getClickUrls read that map, while the other getters read the JSON each time
 * they are called. The icon getters use only the first icons entry, and the urls helper accepts
 * either an array or a single string.
 */
package com.jalvilix.androidsdk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as JSON: an item of a stream's vast_meta_url list, an SSAI break's ad, or an ad of a
 * parsed VAST document. Keys read: ad_id, ad_title, duration (seconds), media_url, media_type,
 * api_framework, companions, verifications, tracking [{type, url}] and
 * icons [{data, clicks {clickThrough, clickTracking}, viewTracking}].
 */
public class VastAd {
    /**
     * Lower-case to match the keys built in the constructor.
     */
    private static final String[] CLICK_TYPES = {"clickthrough", "clicktracking", "expand", "collapse"};

    /**
     * Held, not copied: later changes to the object show in every getter except the tracking map,
     * which is fixed at construction.
     */
    private final JSONObject json;
    /**
     * Tracking URLs by lower-cased event type, in document order.
     */
    private final HashMap<String, ArrayList<String>> trackingEvents = new HashMap<>();

    public VastAd(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray tracking = json.optJSONArray("tracking");
        if (tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, and
                // that aborts the whole constructor.
                JSONObject entry = tracking.getJSONObject(i);
                // StreamInfo blanks a tracking entry once it has pinged it; such entries are skipped.
                if (!entry.has("type")) {
                    continue;
                }
                // Lower-cased with Locale.US so that "ClickThrough" and "clickthrough" share one
                // list whatever the device locale.
                String type = entry.getString("type").toLowerCase(Locale.US);
                ArrayList<String> urls = trackingEvents.get(type);
                if (urls == null) {
                    urls = new ArrayList<>();
                    trackingEvents.put(type, urls);
                }
                // Unlike a missing type, a missing url throws JSONException from getString.
                urls.add(entry.getString("url"));
            }
        }
    }

    public String getAdId() {
        // The null fallback makes a missing key give null rather than an empty string; the other
        // string getters work the same way.
        return json.optString("ad_id", null);
    }

    public String getTitle() {
        return json.optString("ad_title", null);
    }

    public String getPlayUrl() {
        return json.optString("media_url", null);
    }

    public String getMediaType() {
        return json.optString("media_type", null);
    }

    /**
     * Length of the ad in ms.
     */
    public int getDuration() {
        // Seconds are scaled and rounded: 2.5 gives 2500 and 15.0004 gives 15000, while a missing
        // duration gives 0.
        return (int) Math.round(json.optDouble("duration", 0) * 1000);
    }

    /**
     * A Playable made from this ad keeps its length as its start time; the session sums these into
     * the pod duration.
     */
    public int getStartTimeMs() {
        return getDuration();
    }

    /**
     * An interactive (VPAID) ad, played by the VPAID view rather than the media player.
     */
    public boolean isClickable() {
        // Compared ignoring case; a missing api_framework gives "" and so false.
        return "VPAID".equalsIgnoreCase(json.optString("api_framework"));
    }

    public JSONArray getCompanions() {
        return json.optJSONArray("companions");
    }

    public JSONArray getVerifications() {
        return json.optJSONArray("verifications");
    }

    /**
     * Returns the live map, not a copy; getEventUrls returns the same object, so changes made
     * through either show everywhere.
     */
    public HashMap<String, ArrayList<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public HashMap<String, ArrayList<String>> getEventUrls() {
        return trackingEvents;
    }

    /**
     * The click-through, click-tracking, expand and collapse URLs only.
     */
    public HashMap<String, ArrayList<String>> getClickUrls() {
        // Values are the same list objects as in the tracking map. Types the ad lacks are left
        // out, so an ad with only clickthrough entries gives a one-entry map.
        HashMap<String, ArrayList<String>> clicks = new HashMap<>();
        for (String type : CLICK_TYPES) {
            if (trackingEvents.containsKey(type)) {
                clicks.put(type, trackingEvents.get(type));
            }
        }
        return clicks;
    }

    private JSONObject getIcon() {
        JSONArray icons = json.optJSONArray("icons");
        // optJSONObject gives null for an empty array or a non-object first element, so the icon
        // getters then return null or an empty list.
        return icons == null ? null : icons.optJSONObject(0);
    }

    public String getIconImageUrl() {
        JSONObject icon = getIcon();
        return icon == null ? null : icon.optString("data", null);
    }

    public String getIconClickThroughUrl() {
        JSONObject icon = getIcon();
        JSONObject clicks = icon == null ? null : icon.optJSONObject("clicks");
        return clicks == null ? null : clicks.optString("clickThrough", null);
    }

    public ArrayList<String> getIconClickTrackingUrls() {
        JSONObject icon = getIcon();
        // A missing icon or a missing clicks object gives an empty list, never null.
        return urls(icon == null ? null : icon.optJSONObject("clicks"), "clickTracking");
    }

    public ArrayList<String> getIconViewTrackingUrls() {
        return urls(getIcon(), "viewTracking");
    }

    /**
     * Alias of getIconClickTrackingUrls.
     */
    public ArrayList<String> getIconClickTrackers() {
        return getIconClickTrackingUrls();
    }

    public ArrayList<String> getIconViewTrackers() {
        return getIconViewTrackingUrls();
    }

    /**
     * The URLs under key: an array of them or a single one.
     */
    private static ArrayList<String> urls(JSONObject holder, String key) {
        ArrayList<String> urls = new ArrayList<>();
        if (holder == null) {
            return urls;
        }
        JSONArray array = holder.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString gives the text form of non-string elements.
                urls.add(array.optString(i));
            }
        } else if (holder.has(key)) {
            urls.add(holder.optString(key));
        }
        return urls;
    }
}
