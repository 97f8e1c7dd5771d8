/*
 * Reports a player's lifecycle, ad and chapter activity to an Adobe Media tracker session by
 * turning the listener callbacks into tracker calls. A VIDEO_LOAD_SUCCESS data event resets all
 * state, reads the video JSON and opens the session. After that, player and internal events update
 * the shared state objects (PlaybackFlags, VideoState, AdState, ChapterState, BufferSettings) and
 * fire events. Every tracker call goes through fireEvent, which drops events while no video is
 * loaded (except load and error) or while no tracker exists. Before a new ad, chapter or break
 * starts, finishCurrentEvent closes whatever is still open. Errors and player release post a
 * delayed end on the main looper that completes and unloads the video, then drops the tracker
 * until the next load creates one.
 */
package app.analytics.adobe;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.player.JalvilixMediaPlayer;
import com.jalvilix.androidsdk.util.Logger;

import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import app.analytics.DeviceDetector;
import analytics.conviva.AnalyticsListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is changed from the listener callbacks and from the main-looper end task. Only
 * fireEvent, clearEventStates and scheduleDelayedEnd are synchronized.
 */
public class AdobeExperienceTracker extends AnalyticsListener {

    /**
     * Recomputed on every VIDEO_PLAYHEAD tick. It gates updateCurrentPlayhead, so the tracker gets
     * a new playhead only when positions have moved by more than 0.8 s.
     */
    boolean playheadMoved = false;
    /**
     * The previous tick's position in seconds, taken from "ts" for live streams and from
     * "position" for VOD.
     */
    double lastPlayhead = 0d;

    /**
     * Records what the tracker session currently has open. fireEvent and finishCurrentEvent read
     * these flags to decide which start and complete events are still owed.
     */
    class PlaybackFlags {

        /**
         * adBreakPending is set by a PLAY during an ad or by a content start. AD_BREAK_COMPLETE is
         * fired only when both adBreakPending and adBreakActive are true.
         */
        boolean videoLoaded, playing, adPlaying, chapterPlaying, playStarted, adBreakPending,
                adBreakActive;
        /**
         * Set by REQUEST_SEEK. It is cleared by the next playhead tick or by a buffering
         * completion, and whichever comes first fires SEEK_COMPLETE.
         */
        boolean seeking;

        /**
         * Holds an ErrorCode name. It is sent to trackError in lower case, so LOAD_FAILURE becomes
         * "load_failure".
         */
        String errorMessage = "";

        PlaybackFlags() {
            resetFlags();
        }

        /**
         * Clearing videoLoaded makes fireEvent drop everything except VIDEO_LOAD and VIDEO_ERROR
         * until fireVideoLoad runs again.
         */
        void resetFlags() {
            videoLoaded = false;
            playing = false;
            chapterPlaying = false;
            playStarted = false;
            adPlaying = false;
            adBreakPending = false;
            adBreakActive = false;
            errorMessage = "";
            seeking = false;
        }
    }

    // Begin Adobe Media Heartbeat parameters
    private MediaTracker tracker;
    /**
     * Wall-clock milliseconds at which a live stream began waiting for program metadata; 0 means
     * no wait is pending. A playhead tick later than extras.metadataTimeout forces the session
     * load and the chapter start.
     */
    private long metadataRequestTime;
    /**
     * Bound to the main looper, so the delayed session end runs on the main thread whichever
     * thread posts it. It is also the handle that VIDEO_LOAD_SUCCESS uses to cancel ends left over
     * from an earlier session.
     */
    private final Handler endHandler = new Handler(Looper.getMainLooper());

    private PlaybackFlags playbackFlags = new PlaybackFlags();
    // End Adobe Media Heartbeat parameters

    private final MetadataHelper metadataHelper = new MetadataHelper();

    /**
     * Built once, when the tracker is constructed. initializeTracker reads its log level and
     * decides from griffonUrl whether to register Assurance.
     */
    private AnalyticsConfig analyticsConfig = new AnalyticsConfig();

    private VideoState videoState = new VideoState();

    private AdState adState = new AdState();

    private BufferSettings bufferSettings = new BufferSettings();

    private ChapterState chapterState = new ChapterState();

    /**
     * Only the enum names are used; they become the lower-case error id passed to trackError.
     */
    private enum ErrorCode {
        MANIFEST_ERROR, EXCESSIVE_BUFFERING, LOAD_FAILURE, VIDEO_CRASH
    }

    /**
     * Resets video state
     */
    private void resetTracking() {
        // If a session is open, it is closed before the state is wiped, so the tracker gets its
        // completes and trackSessionEnd.
        if (playbackFlags.videoLoaded) {
            finishCurrentEvent();
            // fireVideoUnload clears videoLoaded before it calls back into resetTracking, so the
            // nested call skips this branch and only resets state.
            fireVideoUnload();
        }
        playbackFlags.resetFlags();
        videoState.resetVideoState();
        adState.resetAdState();
        bufferSettings.resetSettings();
        chapterState.resetChapter();
    }

    /**
     * Runs for each new program metadata. chapterNumber starts at 1 here, while resetChapter uses
     * 0 and the live content-start path increments it before use.
     */
    private void resetCounters() {
        adState.podIndex = 0;
        chapterState.chapterNumber = 1L;
    }

    /**
     * Playhead is in seconds. Duration is -1 for live, as set by parseVideoJson; getMediaData
     * sends 0 in that case.
     */
    private class VideoState {
        double playhead;
        double duration;
        boolean isVod;
        /**
         * At load success this holds epoch milliseconds. VIDEO_STARTED replaces it with the
         * milliseconds that have passed since then, which BITRATE_CHANGE reports as the startup
         * time.
         */
        long loadTime;
        String videoName;
        String uploadId;

        private void resetVideoState() {
            playhead = 0;
            duration = 0;
            isVod = false;
            loadTime = -1;
            // These placeholders are what the tracker receives when no videoJson supplies
            // def_title and upload_id.
            videoName = "videoName";
            uploadId = "uploadId";
        }

        private VideoState() {
            resetVideoState();
        }
    }

    /**
     * Quality values sent with BITRATE_CHANGE. In this class only bitrate is updated by events;
     * fps and droppedFrames keep their reset values.
     */
    private class BufferSettings {
        private long bitrate;
        private double fps;
        private long droppedFrames;

        private void resetSettings() {
            droppedFrames = 0L;
            fps = 30D;
            // Default bitrate is 1024 × 1024 = 1,048,576.
            bitrate = 1024 * 1024L;
        }

        private BufferSettings() {
            resetSettings();
        }
    }

    /**
     * A chapterDuration of -1 means unknown, and getChapterData sends 0 for any negative duration.
     * chapterStart is either a VOD block start or the live playhead.
     */
    private class ChapterState {
        private Double chapterDuration;
        private Long chapterNumber;
        private double chapterStart;
        public String contentTitle;
        public String contentUploadId;

        private void resetChapter() {
            // The -1 sentinel marks the duration as unknown.
            chapterDuration = (double) -1;
            chapterNumber = 0L;
            chapterStart = 0;
            contentTitle = "videoName";
        }

        private ChapterState() {
            resetChapter();
        }
    }

    /**
     * podIndex counts ad breaks and adNumber counts ads within the current break. resetAdState
     * runs on every resetTracking, which each load success performs before any ad event.
     */
    private class AdState {
        long podIndex;
        long adNumber;
        double adDuration;
        String adId;
        String adName;

        private void resetAdState() {
            podIndex = 0;
            adNumber = 0;
            // adDuration defaults to 1. A slate sets it to -1 and ad starts overwrite it.
            adDuration = 1;
            adId = "adId";
            adName = "adName";
        }
    }

    private class AnalyticsConfig {
        private final String appId;
        private final String griffonUrl;
        private Integer logLevel;

        private AnalyticsConfig() {
            appId = JalvilixConfig.getInstance().adobeExperience
                    .getValue(JalvilixConfig.AdobeParam.adobeAppId.toString());
            griffonUrl =
                    JalvilixConfig.getInstance().adobeExperience.getValue(JalvilixConfig.AdobeParam.griffonUrl.toString());
            // Used as an index into LoggingMode.values(), so it must be non-null and within that
            // enum's range.
            logLevel = JalvilixConfig.getInstance().adobeExperience.logLevel;
        }
    }

    /**
     * The internal event vocabulary mapped by fireEvent; any type without a case there is only
     * logged.
     */
    private enum EventType {
        VIDEO_LOAD, VIDEO_UNLOAD, PLAY, PAUSE, SEEK_START, SEEK_COMPLETE, BUFFER_START, BUFFER_COMPLETE, VIDEO_COMPLETE, AD_START, AD_COMPLETE, AD_BREAK_START, AD_BREAK_COMPLETE, CHAPTER_START, CHAPTER_COMPLETE, BITRATE_CHANGE, APPLICATION_ERROR, VIDEO_ERROR, TIMED_METADATA
    }

    /**
     * Constructor
     */
    public AdobeExperienceTracker() {
        // Adobe SDK setup runs at construction, so JalvilixConfig must already hold the app
        // context and the Adobe settings.
        initializeTracker();
    }

    /**
     * Returns the ad id of the bundle, looked up under the keys adid, adId and adID in that order.
     * If none of these can be found, we return "NA".
     *
     * @return adId string
     */
    private String getAdId(Bundle videoData) {
        // The branch depends on whether a key is present, so a key mapped to null yields null
        // rather than "NA". A bundle holding both adId and adID returns adId.
        String result;

        if (videoData.containsKey("adid")) {
            result = videoData.getString("adid");
        } else if (videoData.containsKey("adId")) {
            result = videoData.getString("adId");
        } else if (videoData.containsKey("adID")) {
            result = videoData.getString("adID");
        } else {
            result = "NA";
        }

        return result;
    }

    /**
     * getAdTitle
     *
     * @param videoData BE response data
     * @return ad title if found, otherwise ad id
     */
    private String getAdTitle(Bundle videoData) {
        // getString with a default also returns "NA" when adTitle is mapped to null. An absent
        // adTitle falls back to the ad id lookup.
        return videoData.containsKey("adTitle") ? videoData.getString("adTitle", "NA") :
                getAdId(videoData);
    }

    /**
     * Fires the specified event
     *
     * @param eventType event to be fired.
     */
    private synchronized void fireEvent(EventType eventType) {

        // Before a session is open, only VIDEO_LOAD and VIDEO_ERROR get through, so a load failure
        // can still be reported. The method is synchronized so that tracker calls and flag updates
        // do not interleave.
        if (eventType == EventType.VIDEO_LOAD || eventType == EventType.VIDEO_ERROR ||
                playbackFlags.videoLoaded) {

            // tracker is null after endSession runs and stays null until the next
            // VIDEO_LOAD_SUCCESS creates a new one.
            if (tracker == null) {
                Logger.debug("AdobeExperienceManager", "AdobeExperience event: " +
                        eventType.toString() + " is not fired " +
                        "because vplugin is not initialized " +
                        "yet");
                return;
            }

            Logger.debug("AdobeExperienceManager", "AdobeExperience FIRING " + eventType + "!");

            Logger.debug("AdobeExperienceManager", "AdobeExperience event: " + eventType + " ");

            switch (eventType) {
                case VIDEO_LOAD:
                    // Media data is built from VideoState at this moment, so parseVideoJson must
                    // run before fireVideoLoad.
                    tracker.trackSessionStart(getMediaData(), metadataHelper.getMediaContextData());
                    break;
                case VIDEO_UNLOAD:
                    tracker.trackSessionEnd();
                    // Clears ad and play state here; the caller, fireVideoUnload, clears
                    // videoLoaded afterwards.
                    playbackFlags.adPlaying = false;
                    playbackFlags.playStarted = false;
                    break;
                case PLAY:
                    tracker.trackPlay();

                    // A PLAY during an ad marks the break as ready to close. Otherwise it records
                    // that main playback began, which stops finishCurrentEvent from injecting
                    // another PLAY.
                    if (playbackFlags.adPlaying) {
                        playbackFlags.adBreakPending = true;
                    } else {
                        playbackFlags.playStarted = true;
                    }
                    playbackFlags.playing = true;
                    break;

                case PAUSE:
                    tracker.trackPause();
                    playbackFlags.playing = false;
                    break;
                case SEEK_START:
                    tracker.trackEvent(Media.Event.SeekStart, null, null);
                    break;
                case SEEK_COMPLETE:
                    tracker.trackEvent(Media.Event.SeekComplete, null, null);
                    break;
                case BUFFER_START:
                    tracker.trackEvent(Media.Event.BufferStart, null, null);
                    break;
                case BUFFER_COMPLETE:
                    tracker.trackEvent(Media.Event.BufferComplete, null, null);
                    break;
                case AD_START:
                    // adPlaying is set before the tracker call, so finishCurrentEvent will later
                    // owe an AD_COMPLETE for this ad.
                    playbackFlags.adPlaying = true;
                    tracker.trackEvent(Media.Event.AdStart, getAdData(),
                            metadataHelper.getAdContextData());
                    break;
                case AD_COMPLETE:

                    // Outside an open ad break the complete is dropped and adPlaying stays true;
                    // this early return also skips the closing "fired" log.
                    if (!playbackFlags.adBreakActive) {
                        return;
                    }

                    playbackFlags.adPlaying = false;
                    tracker.trackEvent(Media.Event.AdComplete, null, null);
                    break;
                case AD_BREAK_COMPLETE:
                    tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
                    playbackFlags.adBreakActive = false;
                    break;
                case AD_BREAK_START:

                    // A second break start while a break is open is dropped, so consecutive pod
                    // starts without a complete produce one AdBreakStart.
                    if (playbackFlags.adBreakActive) {
                        return;
                    }

                    tracker.trackEvent(Media.Event.AdBreakStart, getAdBreakData(), null);
                    playbackFlags.adBreakActive = true;
                    break;
                case CHAPTER_START:
                    playbackFlags.chapterPlaying = true;
                    tracker.trackEvent(Media.Event.ChapterStart, getChapterData(),
                            metadataHelper.getChapterContextData());
                    break;
                case CHAPTER_COMPLETE:
                    playbackFlags.chapterPlaying = false;
                    tracker.trackEvent(Media.Event.ChapterComplete, null, null);
                    break;
                case VIDEO_COMPLETE:
                    tracker.trackComplete();
                    break;
                case VIDEO_ERROR:
                    // For example, VIDEO_CRASH is sent as "video_crash". A session end is then
                    // queued one second later.
                    tracker.trackError(playbackFlags.errorMessage.toLowerCase(Locale.ENGLISH));
                    scheduleDelayedEnd();
                    break;
                case BITRATE_CHANGE:
                    // The division is done on longs, so the startup time is whole seconds: 2,500
                    // ms becomes 2.0.
                    Double loadTime = (double) (videoState.loadTime / 1000);
                    HashMap<String, Object> ret = Media.createQoEObject(bufferSettings.bitrate,
                            loadTime, bufferSettings.fps, bufferSettings.droppedFrames);
                    tracker.trackEvent(Media.Event.BitrateChange, ret, null);
                    break;
                default:
                    Logger.debug("AdobeExperienceManager", "Unhandled player event: " + eventType.toString());
                    break;
            }
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: " + eventType.toString() + " fired.");

        } else {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: ignored " + eventType + " video is " +
                    "not loaded yet.");
        }
    }

    /**
     * Parse the metadata of a program and determine the chapter based on the time
     *
     * @param metaDataJson json string that contains attributes we want to fish for
     */
    private void parseMetadata(String metaDataJson) {
        JSONObject metaObj = null;
        String startTimeStr;
        String endTimeStr;

        try {
            // A malformed string throws here, before any state is changed.
            metaObj = new JSONObject(metaDataJson);

            // The running chapter is closed before counters reset and the new program's chapter
            // starts.
            if (playbackFlags.chapterPlaying) {
                finishCurrentEvent();
            }

            resetCounters();

            JSONObject eventObj = null;
            // optJSONObject returns null when "event" is missing or is not an object, which leads
            // to the error log below.
            if ((eventObj = metaObj.optJSONObject("event")) != null) {

                if (eventObj.has("def_title")) {
                    chapterState.contentTitle = eventObj.getString("def_title");
                }

                if (eventObj.has("upload_id")) {
                    chapterState.contentUploadId = eventObj.getString("upload_id");
                }

                // Both timestamps are needed. The duration is their difference in whatever unit
                // they carry; for example, start "1000" and end "4600" give 3600. Non-numeric
                // values leave the previous chapterDuration in place.
                if (eventObj.has("ts_broadcast_start") &&
                        eventObj.has("ts_broadcast_end")) {
                    startTimeStr = eventObj.optString("ts_broadcast_start");
                    endTimeStr = eventObj.optString("ts_broadcast_end");

                    Long startTimeLong;
                    Long endTimeLong;
                    try {
                        startTimeLong = Long.parseLong(startTimeStr);
                        endTimeLong = Long.parseLong(endTimeStr);

                        if (startTimeLong != null && endTimeLong != null) {
                            long eventDuration = (endTimeLong - startTimeLong);
                            chapterState.chapterDuration = (double) eventDuration;
                        }
                    } catch (NumberFormatException e) {
                        Logger.debug("AdobeExperienceManager", e.toString());
                    }
                }
                // Program metadata can open the session itself when none is loaded yet, for
                // example on a live stream still waiting for metadata.
                if (!playbackFlags.videoLoaded) {
                    fireVideoLoad();
                }
                fireChapterStart();
            } else {
                Logger.error("AdobeExperienceManager", "AdobeExperience is unable to parse " +
                        "event metadata ");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * privates states updated if we have to terminate event
     *
     * @param adFired ad fired state to be updated
     */
    private synchronized void clearEventStates(boolean adFired) {
        // Called when a seek starts. When the seek crosses blocks, chapterPlaying is cleared
        // without sending CHAPTER_COMPLETE, so the next content start is not refused by
        // fireChapterStart.
        Logger.debug("AdobeExperienceManager", "AdobeExperience clear event states: " + adFired);

        if (adFired) {
            playbackFlags.chapterPlaying = false;
        }
    }

    /**
     * Parse the JSON associated with the live video.
     *
     * @param videoData BE response data
     */
    private void parseVideoJson(Bundle videoData) {
        // Without a videoJson key, VideoState is left unchanged.
        if (videoData.containsKey("videoJson")) {
            try {
                String str = videoData.getString("videoJson");

                // A key present with a null value makes this a VOD by default unless the bundle
                // says otherwise via isVod.
                if (str == null) {
                    videoState.duration = 0;
                    videoState.isVod = videoData.getBoolean("isVod", true);
                } else {
                    // getString throws JSONException when def_title or upload_id is missing.
                    // Duration has then already been set to 0, while the name and id keep their
                    // old values.
                    JSONObject obj = new JSONObject(videoData.getString("videoJson"));
                    videoState.duration = 0;

                    videoState.videoName = obj.getString("def_title");
                    videoState.uploadId = obj.getString("upload_id");

                    // Determine if this video is VOD or LIVE.
                    if (obj.optString("video_type").equalsIgnoreCase("2")) {
                        // A video_type of "2" marks a live stream, whose -1 duration getMediaData
                        // reports as 0. Any other value is VOD, and optInt returns 0 when
                        // "duration" is absent.
                        videoState.isVod = false;
                        videoState.duration = -1;
                    } else {
                        videoState.isVod = true;
                        videoState.duration = obj.optInt("duration");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from VIDEO_ERROR and onPlayerRelease.
     */
    private synchronized void scheduleDelayedEnd() {
        // One shared main-looper handler is used. Repeated calls queue several ends, and
        // endSession ignores them once the tracker is null.
        endHandler.postDelayed(this::onDelayedEnd, 1000L);
    }

    /**
     * Ends the media session: completes and unloads a loaded video, then drops the tracker.
     */
    private void endSession() {
        if (tracker != null) {

            // The video is completed before it is unloaded, so the tracker sees trackComplete
            // ahead of trackSessionEnd. The unload also resets all state through resetTracking.
            if (playbackFlags.videoLoaded) {
                fireVideoComplete();
                fireVideoUnload();
            }

            // With the tracker null, fireEvent ignores everything until onDataEvent creates a new
            // tracker on the next load success.
            tracker = null;
        }
    }

    /**
     * Fires the completeness events (ad_complete, chapter_complete, etc) related to the current
     * event
     */
    private void finishCurrentEvent() {
        if (!playbackFlags.videoLoaded) {
            Logger.error("AdobeExperienceManager", "finishCurrentEvent before video load");
            return;
        }

        Logger.debug("AdobeExperienceManager", "AdobeExperience: IsChapter: " + playbackFlags.chapterPlaying + "\tisAd: " +
                playbackFlags.adPlaying);
        // Ensures the session has seen a play before any chapter, ad or break completes are sent.
        if (!playbackFlags.playStarted) {
            fireEvent(EventType.PLAY);
            // Set here as well, because fireEvent marks playStarted only when no ad is playing;
            // without this, a playing ad would make every call send PLAY again.
            playbackFlags.playStarted = true;
        }

        // Closes items in the order chapter, then ad, then ad break.
        if (playbackFlags.chapterPlaying) {
            fireEvent(EventType.CHAPTER_COMPLETE);
        }

        if (playbackFlags.adPlaying) {
            fireEvent(EventType.AD_COMPLETE);
        }

        // The break closes only when it is open and a PLAY during the ad or a content start marked
        // it pending.
        if (playbackFlags.adBreakActive && playbackFlags.adBreakPending) {
            fireEvent(EventType.AD_BREAK_COMPLETE);
        }

        // Pending is cleared even when no break was open, so a stale mark cannot close a later
        // break early.
        playbackFlags.adBreakPending = false;
    }

    /**
     * Fires the ad start event
     */
    private void fireAdStart() {
        if (!playbackFlags.videoLoaded) {
            Logger.error("AdobeExperienceManager", "fireAdStart before video load");
            return;
        }

        // The tracker check here only changes the log message; fireEvent would drop the event
        // anyway.
        if (tracker == null) {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: AD_START is not fired. " +
                    "MediaHeartbeat library not initialized.");
        } else {

            // Fires ad start events when vplugin reports ad start.
            fireEvent(EventType.AD_START);
        }
    }

    /**
     * Fires the chapter start event
     */
    private void fireChapterStart() {

        // Only one chapter may be open at a time. clearEventStates and CHAPTER_COMPLETE are what
        // reset this flag.
        if (playbackFlags.chapterPlaying) {
            Logger.error("AdobeExperienceManager", "Chapter has already started. Cannot fire " +
                    "chapter start");
            return;
        }

        if (tracker == null) {
            Logger.debug("AdobeExperienceManager", "AdobeExperience event: CHAPTER_START is not fired " +
                    "because vplugin is not initialized yet");
        } else {
            // Any open ad or break is closed first, so a chapter never starts inside an ad in the
            // tracker session.
            finishCurrentEvent();
            fireEvent(EventType.CHAPTER_START);
        }
    }

    /**
     * Fires the VIDEO_COMPLETE event
     */
    private void fireVideoComplete() {

        // An open chapter or ad is closed before trackComplete is sent.
        if (playbackFlags.videoLoaded) {
            finishCurrentEvent();
            fireEvent(EventType.VIDEO_COMPLETE);
        } else {
            // Nothing to complete...
            return;
        }
    }

    private void fireVideoLoad() {

        // Calling this twice would open a second session over the first, so the second call is
        // refused.
        if (playbackFlags.videoLoaded) {
            Logger.error("AdobeExperienceManager", "fireVideoLoad() called event though video is " +
                    "already loaded!");
            return;
        } else {
            // playing starts true, so a later VIDEO_PAUSED sends PAUSE and a VIDEO_RESUMED does
            // not send a duplicate PLAY.
            playbackFlags.videoLoaded = true;
            playbackFlags.playing = true;

            fireEvent(EventType.VIDEO_LOAD);
        }
    }

    /**
     * Fires the VIDEO_UNLOAD event
     */
    private void fireVideoUnload() {

        if (!playbackFlags.videoLoaded) {
            Logger.error("AdobeExperienceManager", "fireVideoUnload() called but video not loaded yet!");
            return;
        }

        // The unload event is fired while videoLoaded is still true; once the flag is cleared,
        // fireEvent would drop it.
        fireEvent(EventType.VIDEO_UNLOAD);

        playbackFlags.videoLoaded = false;

        // Reset back to the initial state.
        resetTracking();
    }

    /**
     * Returns a HashMap object of the ad breaks metadata
     *
     * @return HashMap object of the ad breaks metadata
     */
    private HashMap<String, Object> getAdBreakData() {
        // The break name is the Pre-roll/Mid-roll/Post-roll label unless a mapping overrides it.
        // The current playhead serves as the break start time.
        return Media.createAdBreakObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.adBreakName,
                        adState.adName), adState.podIndex, videoState.playhead);
    }

    /**
     * Returns a HashMap object of the ad metadata
     *
     * @return HashMap object of the ad metadata
     */
    private HashMap<String, Object> getAdData() {
        // adState.adNumber is the position of the ad in its pod, as set by the ad-start and slate
        // handlers.
        return Media.createAdObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.adName, adState.adName),
                metadataHelper.resolveValue(JalvilixConfig.MappingKey.adID, adState.adId),
                adState.adNumber,
                adState.adDuration);
    }

    /**
     * Returns a HashMap object of the chapter metadata
     *
     * @return HashMap object of the chapter metadata
     */
    private HashMap<String, Object> getChapterData() {
        // An unknown duration of -1 is sent as 0.
        final double chapterDuration = chapterState.chapterDuration < 0
                ? 0D : chapterState.chapterDuration;

        return Media.createChapterObject(
                metadataHelper.resolveValue(JalvilixConfig.MappingKey
                        .chapterName, chapterState.contentTitle),
                chapterState.chapterNumber, chapterDuration, chapterState.chapterStart);
    }

    /**
     * Returns a HashMap object of the video metadata
     *
     * @return HashMap object of the video metadata
     */
    private HashMap<String, Object> getMediaData() {
        final String videoName = metadataHelper.resolveValue(JalvilixConfig.MappingKey.videoName,
                videoState.videoName);

        final String videoId = metadataHelper.resolveValue(JalvilixConfig.MappingKey
                .videoID, videoState.uploadId);
        final String streamType = videoState.isVod ? "vod" : "live";
        // A live duration of -1 is sent as 0.
        final double duration = Math.max(videoState.duration, 0D);
        final Media.MediaType mediaType = Media.MediaType.Video;

        Logger.debug("AdobeExperienceManager", "getMediaObject: " + videoName + " " + videoId + " " + streamType +
                " " + duration);
        return Media.createMediaObject(videoName, videoId, duration, streamType, mediaType);
    }

    /**
     * The method-reference target posted by scheduleDelayedEnd.
     */
    private void onDelayedEnd() {
        endSession();
    }

    /**
     * Initializes the Adobe Mobile SDK extensions and creates the media tracker.
     */
    private void initializeTracker() {
        // appContext must hold an Application; any other Context fails this cast.
        MobileCore.setApplication((Application) JalvilixConfig.getInstance().appContext.get());
        // For example, a logLevel of 0 selects the first LoggingMode constant.
        MobileCore.setLogLevel(LoggingMode.values()[analyticsConfig.logLevel]);

        try {
            // The Assurance extension is registered only when a griffonUrl is configured.
            if (analyticsConfig.griffonUrl != null) {
                Assurance.registerExtension();
            }
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();

            MobileCore.start(new AdobeStartListener(this));
        } catch (InvalidInitException e) {
            Logger.debug("AdobeExperienceManager", e.toString());
        }
        // The tracker is created even when extension registration threw.
        tracker = Media.createTracker();
    }

    /**
     * Handles low level data events associated with the main video plugin.
     *
     * @param videoEvent video event
     * @param videoData  event data
     */
    @Override
    public boolean onDataEvent(SdkEvent videoEvent, String url, Bundle videoData) {
        Logger.debug("AdobeExperienceManager", "onDataEvent " + videoEvent + " " + videoData);

        // The metadata helper sees every data event before any tracking happens, so context data
        // is current when events are fired below.
        metadataHelper.onEvent(videoEvent, url, videoData);

        if (videoEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {

            // Ends queued for an earlier session must not close this one.
            endHandler.removeCallbacksAndMessages(null);
            // Ensure data is in sync w/ the adobe media heartbeat session.
            resetTracking();
            // A session ended by an error or a release dropped the tracker.
            if (tracker == null) {
                tracker = Media.createTracker();
            }
            // Epoch milliseconds; VIDEO_STARTED turns this into elapsed startup time.
            videoState.loadTime = new Date().getTime();

            // Handle video metatadata first.
            parseVideoJson(videoData);

            // Fired after parseVideoJson, so the session starts with the parsed name, id, stream
            // type and duration.
            fireVideoLoad();
        } else if (videoEvent == SdkEvent.VIDEO_LOAD_FAILURE) {
            // A load failure passes fireEvent's gate even with no video loaded, then queues a
            // delayed end.
            playbackFlags.errorMessage = ErrorCode.LOAD_FAILURE.toString();
            fireEvent(EventType.VIDEO_ERROR);
        } else if (videoEvent == SdkEvent.NEW_PROGRAM_METADATA) {
            // Reset metadata timeout.
            metadataRequestTime = 0L;

            // Handle program metadata now.
            final String metaData = videoData.getString("metaDataString");
            // parseMetadata may open the session and always tries to start a chapter for the new
            // program.
            parseMetadata(metaData);

            // Reset ad pod counter.
            adState.podIndex = 0;
        }
        // Always returns false.
        return false;
    }


    /**
     * Handles low level video events associated with the main video plugin.
     *
     * @param videoEvent video event
     * @param videoData  event data
     */
    @Override
    public boolean onVideoEvent(PlayerEvent videoEvent, Bundle videoData) {

        if (videoEvent != PlayerEvent.VIDEO_PLAYHEAD) {
            Logger.debug("AdobeExperienceManager", "onVideoEvent " + videoEvent + " " + videoData);
        }

        switch (videoEvent) {
            case VIDEO_STARTED:
                // For example, a load at 1,000,000 ms and a start at 1,002,500 ms leave 2,500 ms
                // here.
                videoState.loadTime = new Date().getTime() - videoState.loadTime;

                // Handle video metatadata first.
                parseVideoJson(videoData);

                // If this is a live video then we want to create a request for metadata where we start
                // session if request times out.
                if (!videoState.isVod) {
                    // Mark metadata request time for live event.
                    metadataRequestTime = System.currentTimeMillis();
                }

                break;
            case VIDEO_PAUSED:
                // PAUSE and PLAY are sent only when the playing flag changes, which avoids
                // duplicates from repeated player callbacks.
                if (playbackFlags.playing) {
                    fireEvent(EventType.PAUSE);
                }
                break;
            case VIDEO_RESUMED:
                if (!playbackFlags.playing) {
                    fireEvent(EventType.PLAY);
                }
                break;
            case VIDEO_PLAYHEAD:
                Logger.debug("PLAYHEAD", "Playhead " + videoData);
                // Track playhead progress.

                if (!videoState.isVod) {
                    // The check compares the stored playhead with the previous tick before
                    // updating. Starting from 0 with ticks at 500, 1000 and 1500 ms, the
                    // differences are 0, 0.5 and 1.0, so the playhead first moves to 1.5 on the
                    // third tick.
                    playheadMoved = Math.abs(videoState.playhead - lastPlayhead) > 0.8f;
                    if (playheadMoved) {
                        videoState.playhead = videoData.getLong("ts") / 1000D;
                        Logger.debug("PLAYHEADUPDATED", "Playhead " + videoState.playhead);
                    }
                    lastPlayhead = videoData.getLong("ts") / 1000D;
                } else {
                    playheadMoved = Math.abs(videoState.playhead - lastPlayhead) > 0.8f;
                    if (playheadMoved) {
                        videoState.playhead = videoData.getLong("position") / 1000D;
                        Logger.debug("PLAYHEADUPDATED", "Playhead " + videoState.playhead);
                    }
                    // For VOD, each tick refreshes the duration in seconds from the player.
                    videoState.duration = videoData.getLong("duration") / 1000D;
                    lastPlayhead = videoData.getLong("position") / 1000D;
                }

                // A tick after a seek request means the seek has landed.
                if (playbackFlags.seeking) {
                    fireEvent(EventType.SEEK_COMPLETE);
                    playbackFlags.seeking = false;
                }

                // Handle metadata timeout if a live request for program metadata was performed.
                if (metadataRequestTime != 0 && System.currentTimeMillis() - metadataRequestTime >
                        JalvilixConfig.getInstance().extras.metadataTimeout) {
                    metadataRequestTime = 0L;
                    Logger.debug("AdobeExperienceManager", "Metadata Lookup timeout occurred! Force starting HB Analytics");
                    fireVideoLoad();
                    fireChapterStart();
                }

                // endSession sets the tracker to null; ticks that arrive after the delayed end are
                // not reported until the next load creates a new tracker.
                if (playheadMoved && tracker != null) {
                    tracker.updateCurrentPlayhead(videoState.playhead);
                }
                break;
            case VIDEO_BITRATE_CHANGED:
                // Only bitrate comes from the event; startup time, fps and dropped frames come
                // from stored state.
                bufferSettings.bitrate = videoData.getInt("bitrate");
                fireEvent(EventType.BITRATE_CHANGE);
                break;
            case STREAMINFO_AD_STARTED:
                // The previous ad or chapter is closed before the new ad's fields are set.
                finishCurrentEvent();

                adState.adId = getAdId(videoData);
                adState.adName = getAdTitle(videoData);

                // Handle VOD content.
                if (videoState.isVod) {
                    // For VOD, the sequence is taken from the player and raised once when below 1,
                    // so seq 0 becomes 1 and seq 3 stays 3. For live, ads are counted up.
                    adState.adNumber = videoData.getInt("seq");
                    if (adState.adNumber < 1) {
                        adState.adNumber++;
                    }
                } else {
                    adState.adNumber++;
                }

                // Store ad duration if available.
                adState.adDuration = videoData.getDouble("duration", 0);
                // Fire ad start event.
                fireAdStart();
                break;
            case STREAMINFO_SLATE_STARTED:
                // A slate counts as a new pod and a new ad with an unknown (-1) duration.
                finishCurrentEvent();
                adState.podIndex++;
                adState.adNumber++;
                adState.adDuration = -1;

                if (playbackFlags.adPlaying) {
                    fireEvent(EventType.AD_COMPLETE);
                } else if (playbackFlags.chapterPlaying) {
                    fireEvent(EventType.CHAPTER_COMPLETE);
                }
                fireAdStart();
                break;
            case STREAMINFO_CONTENT_STARTED:
                // Marking the break pending before finishCurrentEvent ensures an open ad break
                // closes when content resumes.
                adState.adNumber = 0L;
                playbackFlags.adBreakPending = true;
                finishCurrentEvent();

                // Grab VOD chapter metadata.
                if (videoState.isVod) {
                    // For VOD, the chapter comes from the block info: block 0 with blockdur 0
                    // becomes chapter 1 spanning the whole video duration.
                    chapterState.chapterDuration = videoData.getInt("blockdur") > 0 ?
                            (double) videoData.getInt("blockdur") :
                            videoState.duration;
                    chapterState.chapterNumber = (long) (videoData.getInt("block") + 1);
                    chapterState.chapterStart = videoData.getInt("blockStartTime");
                } else {
                    // Grab Live chapter metadata.
                    chapterState.chapterDuration = -1D;
                    // For live, chapters are numbered up from the current count and start at the
                    // current playhead.
                    chapterState.chapterNumber++;
                    chapterState.chapterStart = videoState.playhead;
                }
                fireChapterStart();
                break;
            case VIDEO_ENDED:
                // A stopped video is unloaded without a complete; a natural end sends the complete
                // and leaves the session open.
                final boolean isStopped = videoData.getBoolean("isStopped", false);

                // Handle unload case.
                if (isStopped) {
                    Logger.debug("AdobeExperienceManager", "AdobeExperience unloading video.");
                    fireVideoUnload();
                    break;
                }

                fireVideoComplete();
                break;
            case VIDEO_BUFFERING_STARTED:
                fireEvent(EventType.BUFFER_START);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                fireEvent(EventType.BUFFER_COMPLETE);

                // Check to see if playback is done seeking.
                if (playbackFlags.seeking) {
                    fireEvent(EventType.SEEK_COMPLETE);
                    playbackFlags.seeking = false;
                }
                break;
            case STREAMINFO_ADPOD_STARTED:
                String adType = videoData.getString("adStitcherType", "");

                // For IMA-stitched pods, PLAY is sent first if the content was not playing, so the
                // break has a playing session.
                if (adType.toLowerCase().equalsIgnoreCase("ima") && !playbackFlags.playing) {
                    fireEvent(EventType.PLAY);
                    playbackFlags.playing = true;
                }
                finishCurrentEvent();

                // contentTS becomes the playhead used as the break start time.
                if (videoData.containsKey("contentTS")) {
                    // Set content time.
                    videoState.playhead = videoData.getDouble("contentTS");
                }

                // Reset ad number when a new pod starts.
                adState.adNumber = 0L;

                // Use the given pod index shifted by one, otherwise count pods up.
                if (videoData.containsKey("adPodIndex")) {
                    // The given index is shifted by one, so adPodIndex 0 becomes pod 1.
                    adState.podIndex = videoData.getInt("adPodIndex") + 1;
                } else {
                    adState.podIndex++;
                }

                // Determine the ad type.
                String podType = videoData.getString("type");

                // Set default ad type to pre-roll
                adState.adName = "Pre-roll";

                // If this is not null and equals mid-roll or post-roll then set accordingly.
                if (podType != null) {
                    if (podType.equalsIgnoreCase("midroll")) {
                        adState.adName = "Mid-roll";
                    } else if (podType.equalsIgnoreCase("postroll")) {
                        adState.adName = "Post-roll";
                    }
                }
                // Dispatch break start event.
                fireEvent(EventType.AD_BREAK_START);
                break;
            case VIDEO_PLAYBACK_ERROR:
                // RendererInitError is matched by its ordinal. -4 maps to EXCESSIVE_BUFFERING, and
                // every other code is reported as VIDEO_CRASH.
                final int errorType = videoData.getInt("err_what");

                // Log error manifest error.
                if (errorType == JalvilixMediaPlayer.ErrorType.RendererInitError.ordinal()) {
                    playbackFlags.errorMessage = ErrorCode.MANIFEST_ERROR.toString();
                }
                // Determine if this is a buffering error.
                else if (errorType == -4) {
                    playbackFlags.errorMessage = ErrorCode.EXCESSIVE_BUFFERING.toString();
                }
                // Handle all other error types by logging video crash.
                else {
                    playbackFlags.errorMessage = ErrorCode.VIDEO_CRASH.toString();
                }

                fireEvent(EventType.VIDEO_ERROR);
                break;
        }

        return false;
    }

    /**
     * Ends the current Adobe Analytics session after a short delay on the main thread.
     */
    @Override
    public void onPlayerRelease() {
        // A release is not reported itself; it only queues the same delayed end that errors use.
        scheduleDelayedEnd();
    }

    /**
     * Handles internal SDK events.
     *
     * @param type event type
     * @param data event data
     * @return boolean
     */
    @Override
    public boolean onInternalEvent(DeviceDetector.AnalyticsEventType type, Bundle data) {
        // REQUEST_CC_PRINT_TO_TEXTBOX events are not logged.
        if (type != DeviceDetector.AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX) {
            Logger.debug("AdobeExperienceManager", "onInternalEvent " + type + " " + data);
        }

        switch (type) {
            case EVENT_INCOMING_VAST_AD:
                // For live streams, the duration from the VAST ad is stored ahead of the ad-start
                // event that reads it.
                if (!videoState.isVod) {
                    adState.adDuration = data.getDouble("duration", 0);
                }
                break;
            case EVENT_SEEK_STARTED:
                // A seek that lands in a different block than it started from drops the open
                // chapter state.
                final boolean hasFired =
                        data.getInt("fromBlockIndex") != data.getInt("toBlockIndex");
                clearEventStates(hasFired);
                break;
            case EVENT_USER_DATA:
                final String userData = data.getString("userData");

                if (userData != null) {
                    try {
                        final JSONObject obj = new JSONObject(userData);
                        // Replaced on each user-data event; optJSONObject sets null when there is
                        // no "heartbeat" object.
                        metadataHelper.extraMetadata = obj.optJSONObject("heartbeat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_SEEK:
                // seeking is set before SEEK_START so the next playhead tick or buffering
                // completion sends SEEK_COMPLETE.
                playbackFlags.seeking = true;
                fireEvent(EventType.SEEK_START);
                break;
            case EVENT_NEW_METADATA:
                final byte[] metadataBytes = data.getByteArray("metadata");
                // The decoded string is not used.
                if (metadataBytes != null) {
                    new String(metadataBytes);
                }
                break;
        }
        // Always returns false.
        return false;
    }
}
