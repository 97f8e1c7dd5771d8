/*
 * Turns SDK, player and ad events into one Adobe Media session per loaded video.
 * VIDEO_LOAD_SUCCESS parses the video JSON and opens the session. Player events then drive play
 * and pause, playhead, buffering, bitrate, ad breaks, ads and chapters. VIDEO_ENDED, a load
 * failure, a new load or release closes the session. The boolean flags mirror what is open in the
 * Adobe tracker, so nested items always close in order: the ad before its break, and the break and
 * chapter before the session ends.
 */
package app.analytics.adobe;

import android.os.Bundle;

import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;

import ads.macro.MacroManager;
import analytics.conviva.AnalyticsListener;
import app.analytics.DeviceDetector;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import config.plugins.HeartbeatConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media heartbeat of the heartbeat plugin, sent through the Adobe Media tracker: one session per
 * loaded video with its play, pause, buffer, seek, ad break, ad and chapter events and the
 * playhead. The Adobe SDK gets the heartbeat config (tracking server, channel, ovp, player name,
 * sdk, publisher); the app starts the SDK. Session context is the page and video metadata of
 * MetadataHelper, chapter context its program metadata; with a heartbeat/nielsen section the
 * Nielsen program, channel and ad parameters are added.
 */
public class HeartbeatTracker extends AnalyticsListener {
    private static final String TAG = "HeartbeatTracker";

    /**
     * Receives every SDK event before the session logic runs, so names, ids and context come from
     * the latest page, video and program metadata; user data also lands here as extraMetadata.
     */
    private final MetadataHelper metadataHelper = new MetadataHelper();
    /**
     * Also receives every SDK event, but its parameters are read only while the heartbeat nielsen
     * section is enabled.
     */
    private final NielsenHeartbeatMetadata nielsenMetadata = new NielsenHeartbeatMetadata();

    private MediaTracker tracker;

    /**
     * The flags give each Start event exactly one matching Complete and keep play, pause and seek
     * start from being sent twice in a row.
     */
    private boolean sessionActive;
    private boolean playing;
    private boolean seeking;
    private boolean adBreakActive;
    private boolean adActive;
    private boolean chapterActive;

    /**
     * parseVideoJson resets these fields on every load; playhead is in seconds, and loadTime is in
     * epoch milliseconds, used for the startup time.
     */
    private boolean isVod = true;
    private String videoName;
    private String videoId;
    private double duration;
    private double playhead;
    private long loadTime;
    /**
     * podIndex counts ad breaks in the session, adNumber counts ads in the current break and
     * chapterNumber counts chapters; startSession resets all three.
     */
    private long podIndex;
    private long adNumber;
    private long chapterNumber;

    public HeartbeatTracker() {
        // setUpAdobe is overridable and runs from the constructor, so an override runs before any
        // subclass fields are initialised and must not rely on them.
        setUpAdobe();
        tracker = Media.createTracker();
    }

    /**
     * Hands the heartbeat config to the Adobe SDK.
     */
    protected void setUpAdobe() {
        MobileCore.updateConfiguration(adobeConfiguration());
    }

    /**
     * The heartbeat config under the Adobe SDK's configuration keys; keys without a value are left
     * out.
     */
    protected HashMap<String, Object> adobeConfiguration() {
        HeartbeatConfig hb = JalvilixConfig.getInstance().heartbeat;
        HashMap<String, Object> config = new HashMap<>();
        putIfSet(config, "media.trackingServer", hb.getString(JalvilixConfig.HeartbeatParam.tracking_server.toString()));
        putIfSet(config, "media.channel", hb.getString(JalvilixConfig.HeartbeatParam.channel.toString()));
        putIfSet(config, "media.ovp", hb.getString(JalvilixConfig.HeartbeatParam.ovp.toString()));
        putIfSet(config, "media.playerName", hb.getString(JalvilixConfig.HeartbeatParam.video_playername.toString()));
        putIfSet(config, "media.appVersion", hb.getString(JalvilixConfig.HeartbeatParam.sdk.toString()));
        putIfSet(config, "experienceCloud.org", hb.getString(JalvilixConfig.HeartbeatParam.publisher.toString()));
        return config;
    }

    private static void putIfSet(HashMap<String, Object> map, String key, String value) {
        // Macros are expanded before the emptiness check, so a value that expands to nothing adds
        // no key.
        value = MacroManager.getInstance().replaceMacros(value);
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }

    // ----------------------------------------------------
    // Context data
    // ----------------------------------------------------

    private boolean nielsenEnabled() {
        return JalvilixConfig.getInstance().heartbeat.nielsen.isEnabled();
    }

    /**
     * Copies values as strings because the context maps are String to String; a null map or null
     * values are skipped, and existing keys are overwritten.
     */
    private static void putAll(HashMap<String, String> into, Map<String, Object> from) {
        if (from != null) {
            for (Map.Entry<String, Object> entry : from.entrySet()) {
                if (entry.getValue() != null) {
                    into.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    /**
     * Video metadata is put over page metadata, then the Nielsen program and channel parameters
     * over both, so on a duplicate key the later source wins.
     */
    private HashMap<String, String> sessionContext() {
        HashMap<String, String> context = metadataHelper.getPageMetadata();
        context.putAll(metadataHelper.getVideoMetadata());
        if (nielsenEnabled()) {
            putAll(context, nielsenMetadata.getProgramParams());
            putAll(context, nielsenMetadata.getChannelParams());
        }
        return context;
    }

    private HashMap<String, String> adContext() {
        // Holds only Nielsen ad parameters; with Nielsen disabled it is an empty map, never null.
        HashMap<String, String> context = new HashMap<>();
        if (nielsenEnabled()) {
            putAll(context, nielsenMetadata.getAdParams());
        }
        return context;
    }

    // ----------------------------------------------------
    // Session
    // ----------------------------------------------------

    private void startSession() {
        // Any open session is ended first, so a second VIDEO_LOAD_SUCCESS closes the previous
        // video's session before the new one starts.
        endSession();
        String streamType = isVod ? "vod" : "live";
        // Live videos reach this point with duration 0, and a negative duration is raised to 0;
        // the parsed name and id pass through resolveValue under their mapping keys.
        HashMap<String, Object> media = Media.createMediaObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.videoName, videoName),
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.videoID, videoId),
                Math.max(duration, 0d), streamType, Media.MediaType.Video);
        tracker.trackSessionStart(media, sessionContext());
        sessionActive = true;
        // The counters restart, so the first ad break, ad and chapter of each session are numbered
        // 1.
        podIndex = 0;
        adNumber = 0;
        chapterNumber = 0;
        Logger.debug(TAG, "Session started: " + media);
    }

    private void endSession() {
        if (sessionActive) {
            // The break and chapter are completed before trackSessionEnd. No trackComplete is sent
            // here; this path serves stops, load failures, a new load and release.
            closeAdBreak();
            closeChapter();
            tracker.trackSessionEnd();
            sessionActive = false;
            playing = false;
        }
    }

    private void completeSession() {
        if (sessionActive) {
            closeAdBreak();
            closeChapter();
            // trackComplete comes before trackSessionEnd; this path runs only for VIDEO_ENDED
            // without isStopped.
            tracker.trackComplete();
            tracker.trackSessionEnd();
            sessionActive = false;
            playing = false;
        }
    }

    private void closeAd() {
        if (adActive) {
            tracker.trackEvent(Media.Event.AdComplete, null, null);
            adActive = false;
        }
    }

    private void closeAdBreak() {
        // An open ad is completed before its break, which keeps AdComplete ahead of
        // AdBreakComplete.
        closeAd();
        if (adBreakActive) {
            tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
            adBreakActive = false;
        }
    }

    private void openAdBreak(String podType) {
        // A new break first closes the chapter and any previous break, so content and ads never
        // overlap in the tracker.
        closeChapter();
        closeAdBreak();
        // Any podType other than midroll or postroll, null included, is named Pre-roll; for
        // example, an ad with no open break calls openAdBreak(null) and gets Pre-roll.
        String name = "Pre-roll";
        if ("midroll".equalsIgnoreCase(podType)) {
            name = "Mid-roll";
        } else if ("postroll".equalsIgnoreCase(podType)) {
            name = "Post-roll";
        }
        // podIndex becomes the break's 1-based position, adNumber restarts for its ads, and the
        // break's start time is the last playhead.
        podIndex++;
        adNumber = 0;
        tracker.trackEvent(Media.Event.AdBreakStart, Media.createAdBreakObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.adBreakName, name), podIndex, playhead), null);
        adBreakActive = true;
    }

    private void closeChapter() {
        if (chapterActive) {
            tracker.trackEvent(Media.Event.ChapterComplete, null, null);
            chapterActive = false;
        }
    }

    private void openChapter(String name, double length, double start) {
        // The previous chapter is always completed first, so chapterNumber runs 1, 2, 3 within the
        // session.
        closeChapter();
        chapterNumber++;
        // A negative length is raised to 0, and the program metadata is attached as the chapter's
        // context data.
        tracker.trackEvent(Media.Event.ChapterStart, Media.createChapterObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.chapterName, name),
                chapterNumber, Math.max(length, 0d), start), metadataHelper.getProgramMetadata());
        chapterActive = true;
    }

    private boolean chaptersEnabled() {
        return JalvilixConfig.getInstance().heartbeat.chapterEnabled;
    }

    private boolean adsEnabled() {
        return JalvilixConfig.getInstance().heartbeat.adEnabled;
    }

    // ----------------------------------------------------
    // Events
    // ----------------------------------------------------

    @Override
    public boolean onSdkEvent(SdkEvent event, String message, Bundle data) {
        metadataHelper.onEvent(event, message, data);
        nielsenMetadata.onSdkEvent(event, message, data);

        // Both helpers have already seen this event, so startSession reads metadata that includes
        // this load.
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // data must not be null here; a missing videoJson string leaves the defaults set by
            // parseVideoJson.
            parseVideoJson(data.getString("videoJson"));
            // loadTime is the starting point for the startup time reported with every bitrate
            // change.
            loadTime = System.currentTimeMillis();
            playhead = 0;
            startSession();
        } else if (event == SdkEvent.VIDEO_LOAD_FAILURE) {
            // A failure with no open session is ignored. Otherwise the error is sent, and the
            // session ends without trackComplete.
            if (sessionActive) {
                tracker.trackError("LOAD_FAILURE");
                endSession();
            }
        } else if (event == SdkEvent.NEW_PROGRAM_METADATA && sessionActive && chaptersEnabled()) {
            try {
                JSONObject json = new JSONObject(data.getString("metaDataString"));
                JSONObject program = json.optJSONObject("event");
                if (program != null) {
                    // The length is end minus start as the values appear in the JSON, and a
                    // missing field reads as 0; for example, start 1000 with no end gives -1000,
                    // which openChapter raises to 0.
                    double length = program.optLong("ts_broadcast_end") - program.optLong("ts_broadcast_start");
                    // The chapter starts at the current playhead, and its name falls back to the
                    // video name when def_title is absent.
                    openChapter(program.optString("def_title", videoName), length, playhead);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unable to parse program metadata: " + e);
            }
        }
        return false;
    }

    private void parseVideoJson(String videoJson) {
        // The defaults are set before parsing, so a load with no JSON or with unparsable JSON
        // never keeps the previous video's values.
        videoName = "videoName";
        videoId = "videoId";
        duration = 0;
        isVod = true;
        if (videoJson == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(videoJson);
            videoName = json.optString("def_title", videoName);
            videoId = json.optString("upload_id", videoId);
            // video_type "2" makes isVod false, which gives stream type live, a duration of 0 and
            // a playhead read from ts; any other value, or none, means VOD.
            isVod = !json.optString("video_type").equalsIgnoreCase("2");
            duration = isVod ? json.optDouble("duration", 0) : 0;
        } catch (JSONException e) {
            Logger.error(TAG, "Unable to parse the video json: " + e);
        }
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data) {
        // Player events are dropped while no session is open, for example after VIDEO_ENDED or
        // before the first load.
        if (!sessionActive) {
            return false;
        }
        switch (event) {
            case VIDEO_STARTED:
            case VIDEO_RESUMED:
                // Started and resumed share this path. The playing flag turns repeated events into
                // a single trackPlay, and a pause is sent only while playing.
                if (!playing) {
                    tracker.trackPlay();
                    playing = true;
                }
                break;
            case VIDEO_PAUSED:
                if (playing) {
                    tracker.trackPause();
                    playing = false;
                }
                break;
            case VIDEO_PLAYHEAD:
                // VOD reads position and live reads ts, both divided by 1000; for example, 90500
                // becomes a playhead of 90.5.
                playhead = (isVod ? data.getLong("position") : data.getLong("ts")) / 1000d;
                tracker.updateCurrentPlayhead(playhead);
                // The first playhead tick after a seek start sends SeekComplete, so a seek stays
                // open until playback reports a new position.
                if (seeking) {
                    tracker.trackEvent(Media.Event.SeekComplete, null, null);
                    seeking = false;
                }
                break;
            case VIDEO_BUFFERING_STARTED:
                tracker.trackEvent(Media.Event.BufferStart, null, null);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                tracker.trackEvent(Media.Event.BufferComplete, null, null);
                break;
            case VIDEO_BITRATE_CHANGED:
                // Startup is the time since the load, in seconds; for example, a change 2500 ms
                // after the load reports 2.5, and this is repeated on every change. Frame rate and
                // dropped frames are sent as 0.
                double startup = loadTime > 0 ? (System.currentTimeMillis() - loadTime) / 1000d : 0d;
                tracker.trackEvent(Media.Event.BitrateChange,
                        Media.createQoEObject(data.getInt("bitrate"), startup, 0d, 0L), null);
                break;
            case STREAMINFO_ADPOD_STARTED:
                // With adEnabled off, pods and ads are not tracked at all.
                if (adsEnabled()) {
                    openAdBreak(data.getString("type"));
                }
                break;
            case STREAMINFO_AD_STARTED:
                if (adsEnabled()) {
                    // An ad with no open break gets an implicit Pre-roll break, so AdStart always
                    // falls inside a break; a previous ad in the same break is completed first.
                    if (!adBreakActive) {
                        openAdBreak(null);
                    }
                    closeAd();
                    adNumber++;
                    // The id falls back to "adId" and the title falls back to the id; adNumber is
                    // the ad's 1-based position within its break.
                    String adId = data.getString("adID", "adId");
                    String adName = data.getString("adTitle", adId);
                    tracker.trackEvent(Media.Event.AdStart, Media.createAdObject(
                            metadataHelper.resolveValue(JalvilixConfig.MappingKey.adName, adName),
                            metadataHelper.resolveValue(JalvilixConfig.MappingKey.adID, adId),
                            adNumber, data.getDouble("duration", 0)), adContext());
                    adActive = true;
                }
                break;
            case STREAMINFO_CONTENT_STARTED:
                // Content start ends any ad break. A chapter is opened here only for VOD with
                // chapters enabled; live chapters come from NEW_PROGRAM_METADATA.
                closeAdBreak();
                if (chaptersEnabled() && isVod) {
                    // A blockdur above 0 is used as the chapter length, otherwise the whole
                    // duration; for example, blockdur 0 with duration 600 gives a length of 600.
                    double length = data.getInt("blockdur") > 0 ? data.getInt("blockdur") : duration;
                    openChapter(videoName, length, data.getInt("blockStartTime"));
                }
                break;
            case VIDEO_PLAYBACK_ERROR:
                // A playback error is reported but leaves the session open.
                tracker.trackError(data.getString("errorType", "VIDEO_CRASH"));
                break;
            case VIDEO_ENDED:
                // A stop ends the session without trackComplete; a natural end, or a null Bundle,
                // completes it.
                if (data != null && data.getBoolean("isStopped", false)) {
                    endSession();
                } else {
                    completeSession();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onAdEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        switch (eventType) {
            case EVENT_USER_DATA:
                String userData = data.getString("userData");
                if (userData != null) {
                    try {
                        // Only the heartbeat object of the user data is kept; user data without
                        // that object sets extraMetadata to null.
                        metadataHelper.extraMetadata = new JSONObject(userData).optJSONObject("heartbeat");
                    } catch (JSONException e) {
                        Logger.error(TAG, "Unable to parse user data: " + e);
                    }
                }
                break;
            case EVENT_SEEK_STARTED:
            case REQUEST_SEEK:
                // Both seek events map to a single SeekStart, and the seeking flag blocks another
                // one until a playhead tick sends SeekComplete.
                if (sessionActive && !seeking) {
                    tracker.trackEvent(Media.Event.SeekStart, null, null);
                    seeking = true;
                }
                break;
            case EVENT_AD_POD_END:
                if (sessionActive) {
                    // A pod end closes the current ad and break but opens no chapter; the next
                    // content start does that.
                    closeAdBreak();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        // The session is ended, not completed, and only after the superclass release has run.
        endSession();
    }
}
