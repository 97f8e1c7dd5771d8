/*
 * Turns server-side stream announcements into SDK player and library events. onStreamStateChanged
 * follows the stream state, posting content and slate starts and a synthesized midroll pod for ads
 * that carry no "jalvilixStreamCue". startVastAd reports VAST ads using VAST arrays that
 * requestVastTracking fetches and caches per URL in vastInfoByUrl. currentAdJson holds the ad in
 * progress and drives AdState.classify: startVastAd posts a pod start only when the previous ad
 * was not a VAST ad, and leaving for master or slate fires the pod's breakEnd tracking and resets
 * currentAdJson. The fetch is synchronous, so the cache is filled before startVastAd reads it.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;

import app.analytics.DeviceDetector;

import com.jalvilix.androidsdk.util.AdIdSanitizer;
import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamInfo {
    private static final String TAG = "m";
    /**
     * Starts as "master", so an initial "master" announcement posts nothing; only a change of
     * state, compared ignoring case, posts events.
     */
    public String currentState = "master";
    public String pendingUrl = "";
    public String adMetadataUrl = "";
    /**
     * Stream metadata last announced by the player; compared (ignoring case) with each new value.
     */
    public String cdnProvider = "";
    public String streamId = "";
    public String sessionId = "";

    /**
     * Starts with "prestart", so classify returns PreStart until the first VAST ad or a flush
     * replaces it; the empty object left by a flush classifies as Content.
     */
    public JSONObject currentAdJson = new JSONObject();
    public String lastAdId = "";
    public int adPodIndex = -1;

    /**
     * Parsed VAST arrays keyed by metadata URL. Ad n of a pod is read at index n-1, and the pod's
     * tracking entries come from the last element. Entries are changed in place by tracking and
     * duration writes.
     */
    public HashMap<String, JSONArray> vastInfoByUrl = new HashMap<String, JSONArray>();

    public StreamInfo() {
        try {
            currentAdJson.put("prestart",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without fetching when url is empty or already cached, so each URL is fetched at most
     * once while its entry exists. A null or unparseable response stores nothing, so a later call
     * for the same URL fetches again. url must be non-null. cb runs afterwards in every case.
     */
    private void loadVastInfo(final String url, final Callback cb) {
        if (url.equalsIgnoreCase("") || vastInfoByUrl.containsKey(url)) {
            Logger.debug(TAG, "Using old vast info");
            cb.call(url);
            return;
        }
        // Blocking fetch; the VAST info is cached per URL.
           String contents = HttpFetcher.fetch(url,5000);
            if(contents != null) {
                try {
                    JSONArray vastInfo = new JSONArray(contents);
                    vastInfoByUrl.put(url, vastInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cb.call(url);
    }

    /**
     * Posts an EVENT_AD_POD_END for each entry in the last element's "tracking" array whose type
     * is "breakEnd", ignoring case; entries without a type are skipped. An empty array makes the
     * index -1, and that lookup throws a JSONException, which is caught here like any parse
     * failure.
     */
    private void fireBreakEndTracking(final JSONArray vastInfo) {
            if (vastInfo == null) {
                Logger.debug(TAG, "Could not retrieve VAST information.");
                return;
            }
            try {
                final JSONArray trackingArray = vastInfo.getJSONObject(vastInfo.length() - 1).optJSONArray("tracking");
                if (trackingArray != null) {
                    for (int j = 0; j < trackingArray.length(); j++) {
                        JSONObject trackingVolume = trackingArray.getJSONObject(j);
                        if((trackingVolume.optString("type", null) != null) && trackingVolume.optString("type").equalsIgnoreCase("breakEnd")) {
                            Bundle extras = new Bundle();
                            extras.putString("url", trackingVolume.getString("url"));
                            extras.putString("reason", "AdBreak-end impression");
                            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_AD_POD_END, extras);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.warn(TAG, "Failed to parse Vast JSON");
            }
    }

    /**
     * Every call posts each "videoView" entry as EVENT_SMART_XML. A "breakStart" entry is pinged
     * only when pingClick is set, and it is then replaced by an empty object in the cached array;
     * that object has no type, so each URL's breakStart ping goes out at most once while the URL
     * stays cached. A JSONException, such as from an entry with no "url", stops the loop and
     * reaches the caller.
     */
    private void fireTrackingEvents(final JSONArray vastInfo,final boolean pingClick) throws JSONException {
        if (vastInfo == null) {
            Logger.debug(TAG, "Could not retrieve VAST information.");
            return;
        }

        final JSONArray trackingArray = vastInfo.getJSONObject(vastInfo.length() - 1).optJSONArray("tracking");
        if (trackingArray != null) {
            for (int j = 0; j < trackingArray.length(); j++) {
                JSONObject trackingVolume = trackingArray.getJSONObject(j);
                if (trackingVolume.optString("type", null) != null) {
                    String type = trackingVolume.optString("type");
                    if (type.equalsIgnoreCase("videoView")) {
                        Bundle extras = new Bundle();
                        extras.putString("type", trackingVolume.getString("type"));
                        extras.putString("url", trackingVolume.getString("url"));
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_SMART_XML, extras);
                    } else if (type.equalsIgnoreCase("breakStart") && pingClick) {
                        Bundle extras = new Bundle();
                        extras.putString("url", trackingVolume.getString("url"));
                        extras.putString("reason", "AdBreak-slot impression");
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_PING_REQUEST, extras);
                        trackingArray.put(j, new JSONObject());
                    }
                }
            }
        }
    }

    /**
     * Reports an ad announced without a stream cue as a one-ad midroll pod with duration -1 and an
     * empty ad id. adPodIndex is incremented before use, so the first pod gets index 0.
     */
    private void startMidrollAdPod() {
        adPodIndex += 1;
        Bundle outBundle = new Bundle();
        outBundle.putString("type", "midroll");
        outBundle.putDouble("duration", -1);
        outBundle.putInt("numOfAds", 1);
        outBundle.putInt("adPodIndex", adPodIndex);
        outBundle.putBoolean("clientside", false);
        VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, outBundle);
        Bundle adStartBundle = new Bundle();
        adStartBundle.putDouble("duration", -1);
        adStartBundle.putInt("podDuration", adPodIndex);
        adStartBundle.putInt("numAds", 1);
        adStartBundle.putString("companions", "");
        adStartBundle.putBoolean("clientside", false);
        adStartBundle.putString("type", "midroll");
        adStartBundle.putString("adid", "");
        VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, adStartBundle);
        Logger.debug(TAG, "Instream ad started. ");
        Logger.debug(TAG, "Ad pod bundle" + outBundle);
        Logger.debug(TAG, "Ad bundle" + adStartBundle);
    }

    private enum AdState{
        PreStart,
        Content,
        VastAd,
        InStreamAd;
        /**
         * Returns PreStart when "prestart" is true. Otherwise, a "midroll", "postroll" or
         * "preroll" type, in any case, is VastAd when "sequence" is present and InStreamAd when it
         * is not. Every other type is Content, including a missing one, which defaults to
         * "content".
         */
        private static AdState classify(JSONObject json){
            if(json.optBoolean("prestart",false))
                return PreStart;
            String type = json.optString("type", "content");

            Logger.debug(TAG,"State check: type:"+type+" vastJSON: "+json);
            if (type.equalsIgnoreCase("midroll") ||
                    type.equalsIgnoreCase("postroll") ||
                    type.equalsIgnoreCase("preroll")) {
                if(!json.has("sequence")){
                    return InStreamAd;
                }else{
                    return VastAd;
                }
            } else {
                return Content;
            }

        }
    }

    /**
     * Fires breakEnd tracking only when the finishing ad was a VAST ad. A missing "vast_meta_url"
     * is caught and logged, and an uncached URL gives null, which fireBreakEndTracking logs. The
     * reset to an empty object always happens, so the next VAST ad starts a new pod.
     */
    private void flushPendingVast() {
        if (AdState.classify(currentAdJson) == AdState.VastAd) {
            try {
                final JSONArray vastInfo = vastInfoByUrl.get(currentAdJson.getString("vast_meta_url"));
                fireBreakEndTracking(vastInfo);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.debug(TAG, "Unable to obtain vast info for ad break");
            }
        }
        currentAdJson = new JSONObject();
    }

    /**
     * Events are posted only on a change of state, compared ignoring case, but the new value is
     * stored either way. streamObj is read only for "ad", and states other than the three named
     * are just recorded.
     */
    public void onStreamStateChanged(String state,JSONObject streamObj) {
            if (!currentState.equalsIgnoreCase(state)) {
                if (state.equalsIgnoreCase("master")) {
                    Logger.debug(TAG, "Content started.");
                    VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
                    flushPendingVast();
                } else if (state.equalsIgnoreCase("slate")) {
                    Logger.debug(TAG, "Slate started.");
                    VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_SLATE_STARTED, new Bundle());
                    flushPendingVast();
                } else if (state.equalsIgnoreCase("ad")) {
                    if (!streamObj.has("jalvilixStreamCue")) {
                        startMidrollAdPod();
                    }
                }
            }
            currentState = state;
    }

    /**
     * A null url returns at once. Because loadVastInfo is synchronous, the callback fires tracking
     * before this method returns. An empty url skips the fetch and looks up "", a key that
     * loadVastInfo never stores.
     */
    public void requestVastTracking(final String url, final boolean pingClick) {
        if (url == null) return;
        loadVastInfo(url,new Callback() {
            @Override
            public Object call(Object input) {
                try {
                    JSONArray vastInfo = vastInfoByUrl.get(url);
                    fireTrackingEvents(vastInfo, pingClick);
                } catch (JSONException e) {
                    Logger.error(TAG, "Failed to parse Vast JSON");
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Always requests tracking first with pingClick set, even when "sequence" is 0 or missing and
     * the method returns before any ad event. Otherwise the ad's VAST item is read from the cache.
     * If the URL, the cache entry or the index is missing, an empty item is used, and only the
     * stream fields fill the events.
     */
    public void startVastAd(JSONObject streamObj) {

        requestVastTracking(streamObj.optString("vast_meta_url"),true);

        int sequence = streamObj .optInt("sequence");
        if (sequence==0) {
            return;
        }
        JSONObject vastItem = new JSONObject();
        try {
            vastItem = vastInfoByUrl.get(streamObj.getString("vast_meta_url")).getJSONObject(sequence - 1);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.debug(TAG, "Unable to obtain vast info for ad, sequence " + streamObj.optInt("sequence"));
        }
        try {
            // The duration is written into the cached VAST item itself, because vastItem is the
            // array element that getJSONObject returns.
            vastItem.put("duration", streamObj.getInt("duration"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.debug(TAG, "Unable to obtain duration info for ad, sequence " + streamObj.optInt("sequence"));
        }

        Bundle vastAdBundle = new Bundle();
        vastAdBundle.putString("adid", AdIdSanitizer.sanitize(vastItem.optString("ad_id")));
        vastAdBundle.putString("adTitle", vastItem.optString("ad_title"));
        vastAdBundle.putString("vast", vastItem.toString());
        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_INCOMING_VAST_AD, vastAdBundle);

        // Only the first VAST ad of a pod posts ADPOD_STARTED, that is, after PreStart, Content or
        // InStreamAd. A following ad skips it while currentAdJson is still a VAST ad, and
        // currentAdJson is replaced only after this check.
        if (AdState.classify(currentAdJson) != AdState.VastAd) {
            final Bundle outBundle = new Bundle();
            outBundle.putString("type", streamObj.optString("type", "midroll"));
            outBundle.putDouble("duration", streamObj.optDouble("pod_duration"));
            // "realNumAds" takes precedence over "ad_count"; with neither key, the count is 0.
            outBundle.putInt("numOfAds", streamObj.optInt("realNumAds", streamObj.optInt("ad_count")));
            if (streamObj.has("adPodIndex")) {
                outBundle.putInt("adPodIndex", streamObj.optInt("adPodIndex"));
            }
            if (streamObj.has("contentTS")) {
                double contentTS = streamObj.optDouble("contentTS");
                outBundle.putDouble("contentTS", contentTS);
            }
            outBundle.putBoolean("clientside", false);

            ArrayList<Integer> durList = new ArrayList<Integer>();
            JSONArray jList = streamObj.optJSONArray("durations");
            // "realDurations" replaces "durations" when present. Non-numeric entries become 0, and
            // with neither key no "durations" list is added.
            if (streamObj.has("realDurations")) {
                jList = streamObj.optJSONArray("realDurations");
            }
            if (jList != null) {
                for (int j = 0; j < jList.length(); j++) {
                    durList.add(jList.optInt(j));
                }
                outBundle.putIntegerArrayList("durations", durList);
            }

            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, outBundle);
        }

        currentAdJson = streamObj;

        Bundle adStartBundle = new Bundle();

        // Click and verification fields come from the VAST item, and a parse failure here skips
        // all of them. Only the first clickthrough URL is used, and verifications default to "[]".
        try {
            VastAd vastHelper = new VastAd(vastItem);
            final JSONArray verifications = vastHelper.getVerifications();
            HashMap<String, ArrayList<String>> clickUrls = vastHelper.getClickUrls();
            if (clickUrls.get("clickthrough") != null) {
                adStartBundle.putString("clickThroughURL", vastHelper.getClickUrls().get("clickthrough").get(0));
            }
            ArrayList<String> urls = clickUrls.get("clicktracking");
            if (urls != null && urls.size() > 0) {
                adStartBundle.putStringArrayList("clickTrackingURL", urls);
            }
            urls = clickUrls.get("expand");
            if (urls != null && urls.size() > 0) {
                adStartBundle.putStringArrayList("expand",urls);
            }
            urls = clickUrls.get("collapse");
            if (urls != null && urls.size() > 0) {
                adStartBundle.putStringArrayList("collapse",urls);
            }
            if (verifications != null) {
                adStartBundle.putString("verifications", verifications.toString());
            } else {
                adStartBundle.putString("verifications", "[]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // "realAdIndex" is shifted up by one, while "sequence" is used as is: realAdIndex 2 gives
        // seq 3, and with no realAdIndex a sequence of 3 also gives 3.
        adStartBundle.putInt("seq", streamObj.optInt("realAdIndex", streamObj.optInt("sequence")) + (streamObj.has("realAdIndex") ? 1 : 0));
        // optInt truncates, so a duration of 15.5 is reported as 15.0.
        adStartBundle.putDouble("duration", streamObj.optInt("duration"));
        adStartBundle.putInt("podDuration", streamObj.optInt("pod_duration"));
        adStartBundle.putInt("numAds", streamObj.optInt("realNumAds", streamObj.optInt("ad_count")));
        adStartBundle.putString("companions", vastItem.optString("companions"));
        adStartBundle.putBoolean("clientside", false);
        adStartBundle.putString("type", streamObj.optString("type", "midroll"));
        adStartBundle.putString("adid", vastItem.optString("ad_id"));

        // Icon fields are parsed in a separate try, so a failure there keeps the click fields
        // already added.
        try {
            VastAd vastAd = new VastAd(vastItem);
            adStartBundle.putString("iconImageURL", vastAd.getIconImageUrl());
            adStartBundle.putString("iconClickThroughURL", vastAd.getIconClickThroughUrl());
            adStartBundle.putStringArrayList("iconClickTrackingURLs", vastAd.getIconClickTrackingUrls());
            adStartBundle.putStringArrayList("iconViewTrackingURLs", vastAd.getIconViewTrackingUrls());
        } catch (JSONException e) {
            Logger.warn(TAG, String.format("Error parsing VAST JSON: %s", e.getLocalizedMessage()));
        }

        VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, adStartBundle);

    }
}
