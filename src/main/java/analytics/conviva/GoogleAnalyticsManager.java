/*
 * Reports video playback to Google Analytics through one static Tracker that every instance
 * shares. A load success clears the per-video state and reads the title and video type from the
 * video JSON. VOD videos get their custom dimensions set on the tracker at once. For other videos,
 * events are held in a queue until program metadata arrives or a playhead passes the configured
 * timeout; then the dimensions are set and the queue is sent. Stream callbacks become "video"
 * events, and playheads count seconds viewed and fire VOD checkpoints. User data from analytics
 * events adds dimension values on top of the configured ones.
 */
package analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.DeviceDetector;
import ads.macro.MacroManager;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class GoogleAnalyticsManager extends AnalyticsListener {
    /**
     * Static, so each new manager replaces the tracker that every instance sends through.
     */
    private static Tracker tracker;

    private final MacroManager macroManager;
    /**
     * The "googleanalytics" object from the last user-data event; its keys are merged into the
     * dimension map each time dimensions are loaded from config.
     */
    private JSONObject userData;
    private CustomDimensions dimensions = new CustomDimensions();
    private long loadTimeMillis;

    private boolean sent10SecondEvent = false;
    private boolean sent25PercentEvent = false;
    private boolean sent50PercentEvent = false;
    private boolean sent75PercentEvent = false;

    /**
     * Builders held while dimensionsSent is false; on flush their label is overwritten with
     * currentTitle, so a title learned later still reaches them.
     */
    private List<HitBuilders.EventBuilder> queuedEvents = new ArrayList<HitBuilders.EventBuilder>();
    private boolean isVod = false;
    private boolean videoStarted = false;
    private boolean inAdBreak = false;
    private String currentTitle = "videoTitle";
    /**
     * Count of whole seconds of unbroken non-ad playback; the value at build time goes on every
     * event as a custom dimension.
     */
    private long lastPlayheadSec = 0;
    private long secondsViewed = 0;

    /**
     * Latch that decides, in every sendEvent call, whether a hit goes out now (true) or is queued
     * (false).
     */
    private boolean dimensionsSent = false;

    public GoogleAnalyticsManager(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(JalvilixConfig.getInstance().googleAnalytics.getString(JalvilixConfig.TrackerParam.tracker_id.toString()));
        macroManager = MacroManager.getInstance();
    }

    /**
     * Only event.def_title is read, and a present "event" object without that key sets the title
     * to "videotitle". Parse failures are logged and leave the title unchanged.
     */
    private void parseMetadata(String metadataString) {
        try {
            JSONObject metaJson = new JSONObject(metadataString);
            JSONObject event = metaJson.optJSONObject("event");
            if(event!=null) {
                currentTitle = event.optString("def_title", "videotitle");
            }
        } catch (JSONException|NullPointerException e) {
            Logger.error("GoogleAnalyticsManager", "Can't get metadata for Live");
            e.printStackTrace();
        }
    }

    /**
     * secondsViewed is read when the builder is made, so a queued event keeps the count from queue
     * time, not flush time.
     */
    private void sendEvent(String category, String action, String label, int metricId, int metricValue, boolean sendEvent) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        eventBuilder.setCustomDimension(JalvilixConfig.getInstance().googleAnalytics.getCustomDimension(JalvilixConfig.VideoMetric.videoSecondsViewed, 37), String.valueOf(secondsViewed));
        eventBuilder.setCustomMetric(metricId, metricValue);
        if (sendEvent) {
            tracker.send(eventBuilder.build());
            Logger.debug("GoogleAnalyticsManager", "GA: " + action + " is firing");
        } else {
            queuedEvents.add(eventBuilder);
            Logger.debug("GoogleAnalyticsManager", "GA: adding " + action + " to the queue");
        }
    }

    /**
     * Runs on each load success before the new metadata is read. It removes the old dimension keys
     * from the tracker and drops any events still queued from the previous video.
     */
    private void resetState() {
        sent10SecondEvent = false;
        sent25PercentEvent = false;
        sent50PercentEvent = false;
        sent75PercentEvent = false;
        videoStarted = false;
        inAdBreak = false;
        secondsViewed = 0;
        lastPlayheadSec = 0;
        dimensionsSent = false;
        queuedEvents.clear();
        clearDimensions();
    }

    /**
     * Each map key becomes a "&cd" parameter name (key 5 gives "&cd5"); setting it to null removes
     * that dimension from later hits. The map itself is left unchanged.
     */
    private void clearDimensions() {
        if(dimensions.values != null) {
            for (String valKey : dimensions.values.keySet()) {
                tracker.set("&cd" + valKey, null);
            }
        }
    }

    /**
     * Sends in queue order, then empties the queue, so a second flush sends nothing.
     */
    private void flushQueuedEvents() {
        if (!queuedEvents.isEmpty()) {
            for (HitBuilders.EventBuilder event : queuedEvents) {
                event.setLabel(currentTitle);
                tracker.send(event.build());
            }
            queuedEvents.clear();
            Logger.debug("GoogleAnalyticsManager", "GA: release event builds");
        }
    }

    /**
     * Sets every key as a tracker-level parameter, so it rides on all later hits until cleared.
     */
    private void applyDimensions() {
        if(dimensions.values != null) {
            for (String key : dimensions.values.keySet()) {
                tracker.set("&cd" + key, dimensions.values.get(key));
            }
        }
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String src, Bundle data){
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // Without video JSON the event is ignored, and the previous video's state is kept.
            if(data.getString("videoJson") == null){
                return false;
            }
            resetState();
            try {
                JSONObject metadata = new JSONObject(data.getString("videoJson"));
                String type = metadata.optString("video_type");
                if (metadata.has("def_title")) {
                    currentTitle = metadata.getString("def_title");
                }
                // Only a video_type of "2" (any case) makes the video non-VOD; a missing type
                // gives "" and counts as VOD. On a parse error isVod keeps its value from the
                // previous video, since resetState does not touch it.
                isVod = !type.equalsIgnoreCase("2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // VOD sets the latch before the load event, so that event is sent at once; otherwise
            // it is queued.
            if(isVod){
                dimensions.loadFromConfig();
                applyDimensions();
                Logger.debug("GoogleAnalyticsManager", "GA: trackCustomDimension for VOD!");
                dimensionsSent = true;
            }

            sendEvent("video", "video: player load", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoPlayerLoad, 30), 1, dimensionsSent);
            // Start time for the playhead fallback that releases the queue if metadata never
            // comes.
            loadTimeMillis = System.currentTimeMillis();
        }else if(event == SdkEvent.NEW_PROGRAM_METADATA){
            // Old keys are cleared first so a dimension missing from the new map does not linger
            // on the tracker.
            if(dimensionsSent) {
                clearDimensions();
            }
            parseMetadata(data.getString("metaDataString"));
            dimensionsSent = true;
            dimensions.loadFromConfig();
            applyDimensions();
            Logger.debug("GoogleAnalyticsManager", "GA: trackCustomDimension for Live!");
            flushQueuedEvents();
        }
        return false;
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data) {
        if(event == PlayerEvent.VIDEO_STARTED){
            // Deduplicates start; pause clears videoStarted and resume sets it, so only a start
            // after a pause with no resume fires again.
            if(videoStarted) {
                return super.onStreamEvent(event, data);
            }
            sendEvent("video", "video:start", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoStart, 31), 1, dimensionsSent);
            videoStarted = true;
        }else if(event == PlayerEvent.STREAMINFO_CONTENT_STARTED) {
            // An ad break is closed with "ad complete" only if the video had started; the flag is
            // cleared either way.
            if(inAdBreak && videoStarted){
                inAdBreak = false;
                sendEvent("video", "video: ad complete", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoAdComplete, 41), 1, dimensionsSent);
            }
            inAdBreak = false;
            sendEvent("video", "video: content start", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoContentPlay, 32), 1, dimensionsSent);
        }else if(event == PlayerEvent.STREAMINFO_AD_STARTED) {
            if(videoStarted) {
                // Back-to-back ads: the earlier ad is closed with "ad complete" before the next
                // "ad start". Before the video starts, only the flag is set.
                if (inAdBreak) {
                    sendEvent("video", "video: ad complete", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoAdComplete, 41), 1, dimensionsSent);
                }
                sendEvent("video", "video: ad start", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoAdStart, 40), 1, dimensionsSent);
            }
            inAdBreak = true;
        }else if(event == PlayerEvent.VIDEO_PAUSED){
            sendEvent("video", "video: pause", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoPause, 34), 1, dimensionsSent);
            videoStarted = false;
        }else if(event == PlayerEvent.VIDEO_RESUMED){
            videoStarted = true;
        }else if(event == PlayerEvent.VIDEO_ENDED){
            videoStarted = false;
            // A stop reported with isStopped true ends playback without a "complete" event.
            if(!data.getBoolean("isStopped", false)) {
                sendEvent("video", "video: complete", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoComplete, 33), 1, dimensionsSent);
            }
        }else if(event == PlayerEvent.VIDEO_PLAYHEAD){
            // Fallback for custom dimensions missing their latch
            if(!dimensionsSent) {
                // Elapsed milliseconds since load success. Once it exceeds the configured timeout,
                // the map is rebuilt from config, applied and the queue flushed.
                long bufferTime = System.currentTimeMillis() - loadTimeMillis;
                if(bufferTime > JalvilixConfig.getInstance().extras.dimensionTimeout) {
                    dimensionsSent = true;
                    if(dimensions.values != null){
                        dimensions.values.clear();
                    }
                    dimensions.loadFromConfig();
                    applyDimensions();
                    flushQueuedEvents();
                }
            }
            long playhead = 0;
            if(data.containsKey("ts")) {
                // "ts" is in milliseconds, so 42350 becomes second 42; with no "ts" the playhead
                // is 0.
                playhead = data.getLong("ts")/1000;
            }

            if (!inAdBreak) {
                // Only a step of exactly one second counts: last 41 then 42 adds one. A jump to 90
                // or back to 30 only re-anchors, and the same second again changes nothing.
                if(playhead - lastPlayheadSec ==1){
                    lastPlayheadSec++;
                    secondsViewed++;
                }else if(playhead - lastPlayheadSec<0 || playhead - lastPlayheadSec>1){
                    lastPlayheadSec=playhead;

                }
            }
            if (isVod && !inAdBreak) {
                // Quarter of the duration in whole seconds: 600000 ms gives 150, so checkpoints
                // fall at 150, 300 and 450.
                long quartile = data.getLong("duration") / 1000 / 4;

                // At most one checkpoint fires per playhead, and only when a playhead lands on
                // that exact second; each flag stops it from firing twice.
                if (!sent10SecondEvent && playhead == 10) {
                    sent10SecondEvent = true;
                    sendEvent("video", "video: 10sec content viewed", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoView10SecondsCheckPoint, 35), 1, dimensionsSent);
                } else if (!sent25PercentEvent && playhead == quartile) {
                    sent25PercentEvent = true;
                    sendEvent("video", "video: 25% viewed", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoView25CheckPoint, 36), 1, dimensionsSent);
                } else if (!sent50PercentEvent && playhead == quartile * 2) {
                    sent50PercentEvent = true;
                    sendEvent("video", "video: 50% viewed", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoView50CheckPoint, 37), 1, dimensionsSent);
                } else if (!sent75PercentEvent && playhead == quartile * 3) {
                    sent75PercentEvent = true;
                    sendEvent("video", "video: 75% viewed", currentTitle, JalvilixConfig.getInstance().googleAnalytics.getCustomMetric(JalvilixConfig.VideoEvent.videoView75CheckPoint, 38), 1, dimensionsSent);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onAnalyticsEvent(DeviceDetector.AnalyticsEventType event, Bundle data){
        if(event == DeviceDetector.AnalyticsEventType.EVENT_USER_DATA){
            String jsonData = data.getString("userData");
            // The whole object is replaced on each user-data event; invalid JSON leaves the
            // previous value.
            if(jsonData != null){
                try {
                    userData = new JSONObject(jsonData).optJSONObject("googleanalytics");
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Dimension values keyed by the index used in the "&cd" parameter name.
     */
    private class CustomDimensions {
        private Map<String, String> values;

        /**
         * User data is put after the config values, so it overrides any key both supply.
         */
        private void loadFromUserData(){
            if(values == null){
                values =  new HashMap<>();
            }
            if(userData != null) {
                Iterator<String> keys = userData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, userData.optString(key));                }
            }
        }

        private void loadFromConfig(){
            // With no configured dimensions, the previous map is kept and user data is not merged.
            if(JalvilixConfig.getInstance().googleAnalytics.customDimensions != null){
                values = macroManager.buildMacroMap(JalvilixConfig.getInstance().googleAnalytics.customDimensions);
                loadFromUserData();
            }
        }
    }
}
