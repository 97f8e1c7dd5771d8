/*
 * Turns playback progress of one ad and player into tracking: buildEventMaps turns the progress
 * section of the ad's tracking JSON into offset-keyed tracker maps, fireVideoTracking fans tracker
 * arrays out to every registered AdEventListener, and fireTimeOnContent sends time-on-content
 * requests. lastContentTime and contentTotal carry running state between fireTimeOnContent calls,
 * and the two setters reset them. The map getters return null until buildEventMaps has run.
 */
package app.ad.listener;

import android.annotation.SuppressLint;
import android.view.View;

import ads.request.Ad2;
import ads.request.AdConfig;
import ads.request.AdServerClient;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.AdPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTrackingManager {
    private static final Logger logger = LoggerFactory.getLogger(VideoTrackingManager.class.getName());
    private Ad2 ad;
    private AdPlayer player;
    public float lastContentTime;
    private float contentTotal;
    private JSONObject mapData;
    private Map<Integer, JSONArray> percentEvents;
    private Map<Integer, JSONArray> continuousEvents;
    private Map<Integer, JSONArray> cumulativeEvents;

    /**
     * Read once when the object is built, so later changes to the AdConfig query parameters are
     * not seen.
     */
    private String configQuery = AdConfig.getInstance().getQueryParameters().toString();

    public enum TimeOnContentType {
        NtvTimeOnContentValueTotal,
        NtvTimeOnContentValueIncrement;
    }

    public VideoTrackingManager(Ad2 ad, AdPlayer player) {
        this.ad = ad;
        this.player = player;
        // mapData is null when the tracking JSON has no map object, and it is passed on to
        // listeners as it is.
        this.mapData = ad.getTrackingJson().optJSONObject("map");
    }

    private JSONObject optChild(JSONObject json, String key) {
        JSONObject child = json.optJSONObject(key);

        if (child == null) {
            return null;
        }
        return child;
    }

    public void notifyVisible(View v, Ad2 ad) {

        if (v == null) return;

        // An exception from any listener is swallowed and also ends the loop, so listeners after
        // the failing one are not told.
        try {
            for (AdEventListener l : AdListenerRegistry.getInstance().getListeners()) {
                l.onAdVisible(v, ad);
            }
        } catch (Exception e) {

        }
    }

    /**
     * NaN values and values of at most 0.1 are ignored without touching lastContentTime. Only
     * forward movement is reported: with lastContentTime 3.0 and contentTime 5.7, the increment
     * 2.7 is added to contentTotal and sent as ntv_v=2. A backward seek gives a negative increment
     * and sends nothing, but still lowers lastContentTime, so progress from the new position
     * counts.
     */
    public void fireTimeOnContent(float contentTime, TimeOnContentType type) {
        if (Float.isNaN(contentTime) || contentTime <= 0.1) {
            return;
        }

        float increment = contentTime - lastContentTime;
        lastContentTime = contentTime;

        if (increment > 0) {
            contentTotal += increment;
            StringBuilder value = new StringBuilder(ad.getTimeOnContentUrl());

            if (configQuery != null) {
                value.append(configQuery);
            }

            value.append("&ntv_v=");
            // The cast truncates, so an increment below 1 is sent as 0 while its full value still
            // accumulates in contentTotal.
            value.append((int) increment);

            if (type == TimeOnContentType.NtvTimeOnContentValueTotal) {
                value.append("&ntv_tv=");
                value.append((int) contentTotal);
            }

            // The Runnable passed as the third argument only logs; nothing is retried here.
            AdServerClient.getInstance().fetchUrl(value.toString(), null, new Runnable() {
                @Override
                public void run() {
                    logger.error("Failed to complete tracking request. Please contact sdksupport@adtech.example. Error - " + configQuery);
                }
            });

            logger.debug("fireTimeOnContentTracking " + value.toString());
        }
    }

    /**
     * Looks up events.content.<eventName> in the tracking JSON and does nothing when any level is
     * missing.
     */
    public void fireContentEvent(String eventName) {
        JSONObject events = optChild(ad.getTrackingJson(), "events");

        if (events == null) {
            return;
        }

        JSONObject contentEvents = events.optJSONObject("content");

        if (contentEvents == null) {
            return;
        }

        JSONArray trackers = contentEvents.optJSONArray(eventName);

        if (trackers != null) {
            fireVideoTracking(trackers);
        }
    }

    /**
     * Fans the same tracker array out to every registered listener; ExtraAdListener's
     * onAdDataReady, for one, posts it to the main looper, so that work happens after this
     * returns. An exception ends the loop and is logged.
     */
    public void fireVideoTracking(JSONArray trackers) {

        try {

            for (AdEventListener l : AdListenerRegistry.getInstance().getListeners()) {
                l.onAdDataReady(trackers, ad, mapData, player);
            }

        } catch (Exception e) {
            logger.errorWithCause(" failed to fireVideoTrackingWithKeys: " + e.getMessage(), e);
        }

    }

    public Map<Integer, JSONArray> getContinuousEvents() {
        return continuousEvents;
    }

    public Map<Integer, JSONArray> getCumulativeEvents() {
        return cumulativeEvents;
    }

    public Map<Integer, JSONArray> getPercentEvents() {
        return percentEvents;
    }

    // Maps event offsets in milliseconds to their tracker lists
    @SuppressLint("UseSparseArrays")
    public void buildEventMaps(int duration) {
        // Each call replaces all three maps, dropping earlier contents. Only the content key of
        // progress is read; other keys whose values are objects are skipped without a log.
        percentEvents = new HashMap<>();
        continuousEvents = new HashMap<>();
        cumulativeEvents = new HashMap<>();

        JSONObject progress = ad.getTrackingJson().optJSONObject("progress");

        if (progress == null) return;

        Iterator<String> keys = progress.keys();

        while (keys.hasNext()) {
            JSONObject data;

            String key = keys.next();
            data = progress.optJSONObject(key);

            if (data == null) {
                logger.error("Error - Invalid tracking data");
                continue;
            }

            if (key.equals("content")) {
                JSONObject events;
                if ((events = data.optJSONObject("percentile")) != null) {
                    Iterator<String> percentKey = events.keys();

                    while (percentKey.hasNext()) {
                        String eventProgress = percentKey.next();
                        // The percentage is truncated before scaling: key "25.9" with duration
                        // 8000 gives 25 * 8000 / 100 = 2000.
                        int msTime = ((int) Float.parseFloat(eventProgress)) * duration / 100;

                        percentEvents.put(msTime, events.optJSONArray(eventProgress));
                    }
                }

                if ((events = data.optJSONObject("position")) != null) {
                    Iterator<String> secondKey = events.keys();

                    while (secondKey.hasNext()) {
                        String eventProgress = secondKey.next();
                        // Position keys are whole seconds turned into milliseconds and share
                        // percentEvents with percentile offsets, so an equal offset overwrites the
                        // earlier entry; a non-integer key throws NumberFormatException, which
                        // this method does not catch.
                        int msTime = Integer.valueOf(eventProgress) * 1000;

                        percentEvents.put(msTime, events.optJSONArray(eventProgress));
                    }
                }

                if ((events = data.optJSONObject("continuous")) != null) {
                    Iterator<String> continuousKey = events.keys();

                    while (continuousKey.hasNext()) {
                        String eventProgress = continuousKey.next();
                        int msTime = Integer.valueOf(eventProgress) * 1000;

                        continuousEvents.put(msTime, events.optJSONArray(eventProgress));
                    }
                }

                if ((events = data.optJSONObject("cumulative")) != null) {
                    Iterator<String> cumulativeKey = events.keys();

                    while (cumulativeKey.hasNext()) {
                        String eventProgress = cumulativeKey.next();
                        int msTime = Integer.valueOf(eventProgress) * 1000;

                        cumulativeEvents.put(msTime, events.optJSONArray(eventProgress));
                    }
                }
            }
        }
    }

    public void setLastContentTime(float time) {
        // NaN resets the base to 0, so the next fireTimeOnContent counts its whole value as the
        // increment.
        lastContentTime = Float.isNaN(time) ? 0 : time;
    }

    public void setContentTotal(float total) {
        contentTotal = total;
    }
}
