/*
 * Bridges player, program and user events to the Conviva SDK by building a content analytics
 * object (videoAnalytics) and a per-ad object (adAnalytics), then feeding them metrics and
 * releasing them as playback moves through loads, ads, seeks, buffering and errors. The three
 * entry points (onPlayerEvent, onVideoEvent, onUserEvent) turn incoming bundles into ConvivaEvent
 * values and pass them to reportEvent, which makes most SDK calls. Shared fields hold the session
 * key, playhead, playback state, ad and pod flags and the last bitrate, and many metric calls are
 * skipped until the session key is known. Content info comes from buildContentMetadata over the
 * metadata gathered by prepareMetadata and onUserEvent, and ad info comes from buildAdPodMetadata
 * and buildAdParams. The constructor initialises the SDK, and onSessionReset ends any session and
 * releases it.
 */
package analytics.conviva;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.Logger;
import app.analytics.DeviceDetector;
import ads.macro.MacroManager;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoSdk;
import config.plugins.ConvivaConfig;

/**
 * Acts as the Conviva experience callback once setupPlayerInfo registers it, so the SDK can pull
 * the playhead through update().
 */
public class ConvivaManager extends AnalyticsListener implements ConvivaExperienceAnalytics.ICallback {

    private static String TAG = "ConvivaManager";
    /**
     * Used to initialise the SDK, to build the video and ad analytics objects, and to read
     * ANDROID_ID when the advertising ID lookup fails.
     */
    Context context;

    /**
     * Provides access to substitution of video, ad, macros
     */
    private final MacroManager macroManager;

    /**
     * Configuration details that are specific to the Conviva service.  Includes customer key and gateway url
     */
    private ConvivaConfig convivaConfig;

    /**
     * Asset metadata to pass to Conviva during the active video session
     */
    private HashMap<String, String> assetMetadata;

    /**
     * Context-level tags built from the configured context mapping.
      */
    private HashMap<String, String> contextMetadata;

    /**
     * User tags taken from the "conviva" object of the last userData event.
     */
    private JSONObject userMetadata;

    /**
     * Pod-level fields from buildAdPodMetadata, copied as the base of every ad info map in
     * buildAdParams; resetState replaces it with an empty map.
     */
    private HashMap<String, Object> adMetadata;

    /**
     * State tracking for Conviva
     */
    private Bundle adPodBundle;
    /**
     * True from CONVIVA_AD_POD_START until CONVIVA_AD_POD_END, so a pod end is reported at most
     * once and a new pod start first closes the open pod.
     */
    private boolean adPodActive;
    /**
     * True from CONVIVA_AD_START until endAd or an ad failure; while set, update() sends no
     * content playhead, reportAdBitrate is allowed, and a session start replays the pod start and
     * routes the saved bitrate to the ad object.
     */
    private boolean adActive;
    /** Set when a VOD duration is not known yet; the content info is resent once playback starts. */
    private boolean durationPending;
    /**
     * Latched the first time durationPending is set, so an unknown VOD length causes at most one
     * deferred content-info resend per session; resetState clears it.
     */
    private boolean durationFlagged;
    /**
     * Set by EVENT_SEEK_STARTED and cleared either by VIDEO_RESUMED or once the playhead moves
     * away from seekTarget, and each of those paths reports the seek end.
     */
    private boolean seeking;
    /**
     * Last bitrate in kbps, from the bundle value divided by 1000, or -1 after resetAdState; kept
     * so it can be replayed when a session starts or playback resumes.
     */
    private int bitrate;
    /**
     * -1 means no target yet; the first playhead seen while seeking is stored here and later
     * playheads are compared against it.
     */
    private float seekTarget;
    /**
     * Incremented by each buildAdPodMetadata call, so the first pod of a session reports index 1;
     * resetState sets it back to 0.
     */
    private int podIndex;
    /**
     * Conviva session key, or NO_SESSION_KEY when no session exists; most metric helpers compare
     * against it before calling the SDK.
     */
    private int sessionId;

    /** Whether a Conviva session is active. */
    private boolean sessionActive;

    /**
     * Last CDN provider from stream metadata, used as Conviva.defaultResource when the mapped
     * defaultResource is null or empty.
     */
    private String cdnProvider;

    /**
     * Content playhead in seconds; it holds whole values because VIDEO_PLAYHEAD divides
     * milliseconds with integer division.
     */
    private float playheadTime;
    /**
     * Local view of playback, used to decide whether playheads are tracked, whether buffering is
     * reported, and whether bitrate goes to the ad or the content object.
     */
    private PlaybackState playbackState;
    /**
     * Last content info map built, kept so it can be reused and returned by updateContentInfo.
     */
    private Map<String, Object> contentInfo;

    /**
     * Content session object, built on each session start by createVideoAnalytics and released and
     * nulled by endSession.
     */
    ConvivaVideoAnalytics videoAnalytics;
    /**
     * Per-ad object, built on ad load or ad start and released on ad end, ad failure or session
     * end.
     */
    ConvivaAdAnalytics adAnalytics;

    /**
     * State is reset before the config is read, and the config must be read before init because
     * init needs its customer key and gateway url.
     */
    public ConvivaManager(Context context){
        this.context = context;
        resetState();
        sessionActive = false;
        resetAdState();
        userMetadata = new JSONObject();
        macroManager = MacroManager.getInstance();
        convivaConfig = JalvilixConfig.getInstance().conviva;
        assetMetadata = new HashMap<>();
        contextMetadata = new HashMap<>();

        try {
            Map<String, Object> contextMap = new HashMap<>();
            contextMap.put("gatewayUrl", convivaConfig.gatewayUrl);
            // SDK logging is set to DEBUG level for every build.
            contextMap.put("logLevel", ConvivaSdkConstants.LogLevel.DEBUG);
            ConvivaAnalytics.init(context, convivaConfig.customerKey, contextMap);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Conviva Analytics Manager couldn't be initialized.");
            // Rethrowing makes the constructor fail, so callers never get a manager whose SDK init
            // failed.
            throw e;
        }
        Logger.debug(TAG, "Conviva Analytics Manager is initialized with config.");
    }

    /**
     * Clears per-session playback state and metadata maps. It leaves the ad flags, the saved
     * bitrate and sessionActive alone, since resetAdState and the callers handle those. The maps
     * are replaced with new instances rather than cleared.
     */
    public void resetState() {
        podIndex = 0;
        sessionId = ConvivaSdkConstants.NO_SESSION_KEY;
        playheadTime = 0;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;
        seeking = false;
        durationPending = false;
        durationFlagged = false;
        this.seekTarget = -1;
        this.assetMetadata = new HashMap<>();
        this.contentInfo = new HashMap<>();
        this.adMetadata = new HashMap<>();
    }

    /**
     * Runs at construction and after a content session ends on VIDEO_ENDED, and clears the saved
     * bitrate so it is not replayed into the next session.
     */
    public void resetAdState() {
        adPodBundle = null;
        bitrate = -1;
        adActive = false;
        adPodActive = false;
    }

    /**
     * Ad is ended before content, and both are released, so no report is made through a released
     * object. The SDK itself stays up for the next video and is released with the player
     * (onSessionReset). Resetting state afterwards clears the session key so the next load success
     * starts a new session.
     */
    private void endSession() {
        // If either ad or content are running when session is announced over (by channel loss or closing player),
        // stop them before shutting down completely
        if (adAnalytics != null) {
            // The ad is ended before it is released, and the content object is likewise ended
            // before release, so every report goes through a live object.
            adAnalytics.reportAdEnded();
            adAnalytics.release();
            adAnalytics = null;
        }
        if (videoAnalytics != null) {
            videoAnalytics.reportPlaybackEnded();
            videoAnalytics.release();
            videoAnalytics = null;
        }
        sessionId = ConvivaSdkConstants.NO_SESSION_KEY;
        resetState();
    }

    /**
     * Runs right after createVideoAnalytics during a session start. It registers this object as
     * the SDK callback, so update() is polled, and sends the framework name and version. If no
     * video object exists, it only logs.
     */
    private void setupPlayerInfo() {
        if (videoAnalytics != null) {
            try {
                videoAnalytics.setCallback(this);
                Map<String, Object> playerInfo = new HashMap<>();
                playerInfo.put("Conviva.framework", VideoSdk.getSdkName());
                playerInfo.put("Conviva.frameworkVersion", VideoSdk.getVersion());
                videoAnalytics.setPlayerInfo(playerInfo);
            } catch (Exception e) {
                Logger.debug(TAG, "Cannot create player state instance:");
                e.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "Cannot create player state instance. Client doesn't exist.");
        }
    }

    /**
     * Polled by the Conviva SDK while a session runs: hands it the content playhead in ms.
     */
    @Override
    public void update() {
        // Reports only while a keyed content session exists and no ad is active; the playhead is
        // in seconds, so 12.0 is sent as 12000 ms.
        if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY && !adActive) {
            videoAnalytics.reportPlaybackMetric(ConvivaSdkConstants.PLAYBACK.PLAY_HEAD_TIME, (long) (playheadTime * 1000));
        }
    }

    /**
     * The Conviva SDK asks for one metric; of those it asks for, only the playhead is known here.
     */
    @Override
    public void update(String key) {
        // Other keys are ignored, because no other metric is tracked here.
        if (ConvivaSdkConstants.PLAYBACK.PLAY_HEAD_TIME.equals(key)) {
            update();
        }
    }

    /**
     * Rebuilds content info from the current asset metadata, pushes it to an existing video object
     * and returns the map. It runs on new program metadata, on a CDN change and on the deferred
     * duration resend. buildContentMetadata may itself set durationPending.
     */
    public Map<String, Object> updateContentInfo() {
        contentInfo = buildContentMetadata();
        if (videoAnalytics != null) {
            videoAnalytics.setContentInfo(contentInfo);
        }
        return contentInfo;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String message, Bundle dataBundle) {
        switch (event) {
            case NEW_PROGRAM_WILL_START:
                endAdIfFinished(dataBundle);
                break;
            case NEW_PROGRAM_METADATA:
                // If new program data received, rebuild asset metadata and all context tags.
                // Just dump everything and rebuild every time.
                prepareMetadata(dataBundle);
                updateContentInfo();
                break;
            case VIDEO_LOAD_STARTED:
                // A load counts as an ad load only when the bundle flags the current item as an
                // ad; a missing flag means content.
                if (dataBundle.getBoolean("curIsAd", false)) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_LOAD, dataBundle);
                }
                break;
            case VIDEO_LOAD_SUCCESS:
                // Only the first load success without a key opens a session; later loads are
                // ignored until endSession clears the key.
                if (sessionId == ConvivaSdkConstants.NO_SESSION_KEY) { // If a new session is starting
                    sessionActive = true;
                    // rebuild metadata at the start of every session.
                    prepareMetadata(dataBundle);
                    reportEvent(ConvivaEvent.CONVIVA_SESSION_START, dataBundle);
                }
                break;
            case VIDEO_LOAD_FAILURE:
                sessionActive = false;
                // The event name becomes the error text, so Conviva receives "VIDEO_LOAD_FAILURE".
                dataBundle.putString("reason", event.toString());
                reportEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, dataBundle);
                break;
        }
        // Every case returns false.
        return false;
    }

    /**
     * Upon receiving new metadata, will prepare metadata for use.
     */
    private void prepareMetadata(Bundle dataBundle) {
        // Replace map items every time you have new content
        assetMetadata.clear();
        // Context tags are cleared together with asset metadata, so a program without a context
        // mapping carries no stale tags.
        contextMetadata.clear();
        // Used as the asset name when neither JSON source supplies a title.
        String name = "videoTitle";
        JSONObject program = null;
        if (dataBundle.getString("videoJson") != null) {
            try {
                program = new JSONObject(dataBundle.getString("videoJson"));
                Logger.debug(TAG, "VideoJSON:" + program);
                // A videoJson duration is taken only when def_title is present too.
                if (program.has("def_title")) {
                    name = program.getString("def_title");
                    if (program.has("duration")) {
                        assetMetadata.put("duration", program.getString("duration"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Live event metadata is read after videoJson, so its title and duration override those
        // from videoJson. The duration is end minus start in the timestamps' own units, for
        // example 1000 and 4600 give "3600". A missing timestamp yields an empty string, and
        // parseLong then throws NumberFormatException, which is caught after the name has already
        // been set.
        if (dataBundle.getString("metaDataString") != null) {
            try {
                JSONObject metaData = new JSONObject(dataBundle.getString("metaDataString"));
                JSONObject event = metaData.optJSONObject("event");
                if (event != null) {
                    name = event.optString("def_title", "videotitle");
                    String startTimeStamp = event.optString("ts_broadcast_start");
                    String endTimeStamp = event.optString("ts_broadcast_end");

                    Long startTime = Long.parseLong(startTimeStamp);
                    Long endTime = Long.parseLong(endTimeStamp);

                    if (startTime != null && endTime != null) {
                        Long duration = endTime - startTime;
                        assetMetadata.put("duration", String.valueOf(duration));
                    }
                }
            } catch (JSONException | NullPointerException | NumberFormatException e) {
                Logger.error(TAG, "Can't get metadata for Live");
                e.printStackTrace();
            }
        }
        // Set after both JSON sources, so a live event title wins over the videoJson title.
        assetMetadata.put("assetName", name);
        // Context mapping is applied only when an asset mapping is also configured. The mapped
        // values are put last, so a mapped key such as assetName or duration replaces the value
        // set above.
        if (convivaConfig.mapping != null) {
            if (convivaConfig.contextMapping != null) {
                contextMetadata.putAll(macroManager.buildMacroMap(convivaConfig.contextMapping));
            }
            assetMetadata.putAll(macroManager.buildMacroMap(convivaConfig.mapping));
            Logger.debug(TAG, "Conviva prepared derived metadata mapping:" + assetMetadata);
            Logger.debug(TAG, "Conviva prepared derived metadata context:" + contextMetadata);
        }
    }

    /**
     * Ends any running ad and content session before releasing the SDK itself.
     */
    @Override
    public void onSessionReset() {
        sessionActive = false;
        endSession();
        ConvivaAnalytics.release();
    }

    @Override
    public boolean onVideoEvent(PlayerEvent event, Bundle dataBundle) {
        // Playhead events are not logged because they arrive continuously.
        if (event != PlayerEvent.VIDEO_PLAYHEAD) {
            Logger.debug(TAG, "onVideoEvent " + event + " " + dataBundle);
        }
        switch (event) {
            case VIDEO_STARTED:
                Logger.debug("VIDEO_STARTED", dataBundle.toString());
                endAdIfFinished(dataBundle);
                // Resends content info once playback starts, so a duration that was unknown when
                // the session opened can be reported.
                if (durationPending) { // if we started before duration arrived, this should provide a safety check.
                    durationPending = false;
                    updateContentInfo();
                }
                break;
            case VIDEO_ENDED:
                // Returns early when no session is active, so a repeated VIDEO_ENDED does not end
                // a session twice.
                if(!sessionActive) {
                    return false;
                }
                endAdIfFinished(dataBundle);
                // If the ad is still active because the bundle flags an ad, the content session
                // stays open.
                if (!adActive) {
                    reportEvent(ConvivaEvent.CONVIVA_SESSION_END, dataBundle);
                    // reset session state to prep for possible further playback if in playlist
                    sessionActive = false;
                    resetAdState();
                }
                break;
            case STREAMINFO_CONTENT_STARTED:
                endAdIfFinished(dataBundle);
                break;
            case VIDEO_BUFFERING_STARTED:
                boolean isAd = dataBundle.getBoolean("curIsAd", false);
                // Buffering is handled as content buffering unless an ad is active and the bundle
                // also flags an ad. A buffering start is reported only while playing with a
                // positive playhead, so the initial buffer before the first frame is not counted.
                if (!adActive || !isAd) {
                    endAdIfFinished(dataBundle);
                    if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadTime > 0) {
                        reportEvent(ConvivaEvent.CONVIVA_BUFFERING_START, dataBundle);
                    }
                } else { // ad is still in progress; buffering needed.
                    if (adAnalytics != null) {
                        // Ad buffering goes to the ad object only; the content state is left
                        // unchanged.
                        adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.BUFFERING);
                    }
                }
                break;
            case VIDEO_PLAYLIST_COMPLETED:
                // The ad flag in the bundle is forced to false so that endAdIfFinished closes the
                // ad and the pod. This change is visible to anything else that reads the same
                // bundle.
                if (dataBundle.getBoolean("curIsAd", false)) {
                    dataBundle.putBoolean("curIsAd",false);
                    endAdIfFinished(dataBundle);
                }
                break;
            case VIDEO_PAUSED:
                reportEvent(ConvivaEvent.CONVIVA_PLAYER_PAUSED, dataBundle);
                break;
            case VIDEO_RESUMED:
                // Resuming after a seek reports the seek end before the playing state.
                if (seeking) {
                    seeking = false;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, dataBundle);
                }
                reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, dataBundle);
                break;
            case VIDEO_BITRATE_CHANGED:
                reportEvent(ConvivaEvent.CONVIVA_BITRATE_UPDATE, dataBundle);
                break;
            case VIDEO_PLAYHEAD:
                // Integer division truncates to whole seconds, for example a ts of 5999 gives 5.0.
                float newPlayhead = dataBundle.getLong("ts", 0) / 1000L;
                // True when the new playhead is more than half a second from the stored one, for
                // example 10 against 11 gives true.
                boolean advPlayhead = Math.abs(playheadTime - newPlayhead) > 0.5f;
                if (this.seeking) {
                    // The first playhead after a seek starts becomes the target. The seek ends
                    // once the stored playhead, which is updated only while playing, drifts more
                    // than 0.1 s from it, for example a target of 30 and a later playhead of 31.
                    if (seekTarget == -1) {
                        seekTarget = newPlayhead;
                        playheadTime = newPlayhead;
                    } else {
                        if (Math.abs(playheadTime - seekTarget) > 0.1f) {
                            seeking = false;
                            seekTarget = -1;
                            reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, dataBundle);
                        }
                    }
                }
                // A first positive playhead is treated as the start of playback, in case
                // VIDEO_STARTED was not received.
                if (playheadTime == 0 && newPlayhead > 0) {
                    // If VID start wasn't passed...
                    endAdIfFinished(dataBundle);
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, dataBundle);
                }
                // The playhead is tracked only while playing. After a stop or buffering, a jump of
                // more than 0.5 s resumes the playing state. While paused or during an ad, the
                // playhead stays frozen.
                if(playbackState == PlaybackState.PLAYBACK_STATE_PLAYING) {
                    playheadTime = newPlayhead;
                } else if(advPlayhead && (playbackState == PlaybackState.PLAYBACK_STATE_STOP || playbackState == PlaybackState.PLAYBACK_STATE_BUFFERING)) {
                    // Report restart of playback once the playhead advances after a stop or buffering.
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, dataBundle);
                    playheadTime = newPlayhead;
                }
                break;
            case VIDEO_PLAYBACK_ERROR:
                // An error before any session opens one first, so the error has a session to
                // attach to.
                if (sessionId == ConvivaSdkConstants.NO_SESSION_KEY) {
                    reportEvent(ConvivaEvent.CONVIVA_SESSION_START, dataBundle);
                }
                dataBundle.putString("reason", event.toString());
                reportEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, dataBundle);
                break;
            case STREAMINFO_ADPOD_STARTED:
                // Saved so that a session starting mid-pod can replay the pod start with this
                // bundle.
                adPodBundle = dataBundle;
                // Back-to-back pods close the previous pod before opening the new one.
                if (adPodActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, dataBundle);
                }
                reportEvent(ConvivaEvent.CONVIVA_AD_POD_START, dataBundle);
                break;
            case STREAMINFO_AD_STARTED:
                reportEvent(ConvivaEvent.CONVIVA_AD_START, dataBundle);
                break;
        }
        return false;
    }

    /**
     * Reports end and stopped state, then releases and clears the ad object, so a later start or
     * session end does not report through it again.
     */
    private synchronized void endAd() {
        adActive = false;
        if (adAnalytics != null) {
            adAnalytics.reportAdEnded();
            adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.STOPPED);
            adAnalytics.release();
            adAnalytics = null;
        }
    }

    /**
     * When the bundle shows content (curIsAd false or missing), any active ad is ended first and
     * then any open pod.
     */
    private synchronized void endAdIfFinished(Bundle dataBundle) {
        // getBoolean without a default returns false for a missing key.
        Logger.debug(TAG, "curIsAd" + dataBundle.getBoolean("curIsAd"));
        if (!dataBundle.getBoolean("curIsAd", false)) {
            if (adActive) {
                reportEvent(ConvivaEvent.CONVIVA_AD_END, dataBundle);
            }
            if (adPodActive) {
                reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, dataBundle);
            }
        }
    }

    @Override
    public boolean onUserEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        switch (eventType) {
            case EVENT_USER_DATA:
                // Always replace user metadata any time a new userData event is received.
                String savedJson = data.getString("userData");
                if(savedJson != null) {
                    try {
                        JSONObject userData = new JSONObject(savedJson);
                        // optJSONObject gives null when there is no "conviva" object, and
                        // collectContextTags skips user tags in that case.
                        userMetadata = userData.optJSONObject("conviva");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case EVENT_SEEK_STARTED:
                seeking = true;
                reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, data);
                break;
            case EVENT_AD_COMPLETE:
                // Guarded so that a completion with no active ad does not report an ad end.
                if (adActive) {
                    reportEvent(ConvivaEvent.CONVIVA_AD_END, data);
                }
                break;
            case EVENT_AD_POD_END:
                if(adPodActive){
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
                }
                break;
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if(data != null) {
                    // Content info is refreshed only when the stream metadata actually names a
                    // provider.
                    cdnProvider = data.getString("jalvilixCDNProvider");
                    if (cdnProvider != null) updateContentInfo();
                }
                break;
        }
        // The superclass decides the return value for every user event.
        return super.onUserEvent(eventType, data);
    }

    /**
     * Reports the given event to Conviva.
     */
    public void reportEvent(ConvivaEvent event, Bundle data) {
        // The SDK opens the session on its own thread after reportPlaybackRequested, so the key is
        // read again until it is there.
        if (videoAnalytics != null && sessionId == ConvivaSdkConstants.NO_SESSION_KEY) {
            sessionId = videoAnalytics.getSessionId();
        }
        switch (event) {
            case CONVIVA_SESSION_START:
                // Session start order: build the video object, which requests playback, then
                // register the callback, report buffering, and replay any saved bitrate. After
                // that it either replays the pod start if an ad is active or marks playback
                // stopped.
                createVideoAnalytics();
                setupPlayerInfo();
                reportPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                // Report a bitrate that was received before the session started
                if (bitrate > 0) {
                    if (!adActive) {
                        reportPlaybackBitrate(bitrate);
                    } else {
                        reportAdBitrate(bitrate);
                    }
                }
                if (adActive) {
                    // Replays the pod start with the bundle saved at STREAMINFO_ADPOD_STARTED, so
                    // the new session sees the running ad break.
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_START, adPodBundle);
                } else {
                    playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                }
                break;
            case CONVIVA_SESSION_END:
                endSession();
                break;
            case CONVIVA_BUFFERING_START:
                reportPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
                break;
            case CONVIVA_PLAYER_PLAYING:
                reportPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
                playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                // The saved bitrate is resent on each playing state, so a value received earlier
                // is not lost.
                if (bitrate > 0) reportPlaybackBitrate(bitrate);
                break;
            case CONVIVA_PLAYER_PAUSED:
                reportPlaybackState(ConvivaSdkConstants.PlayerState.PAUSED);
                playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
                break;
            case CONVIVA_AD_POD_START:
                adPodActive = true;
                playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
                // The pod type drives the pod position in buildAdPodMetadata. A stitcher of "ima",
                // in any case, switches from the content player and client-side defaults to a
                // separate player and server-side type.
                String adPodType = data.getString("type");
                String adStitcher = data.getString("adStitcherType","");
                ConvivaSdkConstants.AdPlayer adPlayer = ConvivaSdkConstants.AdPlayer.CONTENT;
                ConvivaSdkConstants.AdType adType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                // check if current stitching type is IMA
                if (adStitcher.toLowerCase().equalsIgnoreCase("ima")) {
                    adPlayer = ConvivaSdkConstants.AdPlayer.SEPARATE;
                    adType = ConvivaSdkConstants.AdType.SERVER_SIDE;
                }
                // Each pod start builds fresh pod metadata and so advances podIndex.
                adMetadata = buildAdPodMetadata(data, adPodType);
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportAdBreakStarted(adPlayer, adType);
                }
                break;
            case CONVIVA_AD_LOAD:
                // Reuses an existing ad object; a new one is tied to the current video object.
                if (adAnalytics == null) {
                    adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);
                }
                HashMap<String, Object> adInfo = buildAdParams(data);
                adAnalytics.reportAdLoaded(adInfo);
                break;
            case CONVIVA_AD_START:
                // A new ad while another is active closes the previous ad first.
                if (adActive) {
                    endAd();
                }
                adActive = true;
                if (adAnalytics != null) {
                    // After endAd the field is null, so this only releases an object left over
                    // from CONVIVA_AD_LOAD before a fresh one is built.
                    adAnalytics.release();
                }
                adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);
                HashMap<String, Object> newAdInfo = buildAdParams(data);
                if (adAnalytics != null) {
                    adAnalytics.setAdInfo(newAdInfo);
                    adAnalytics.reportAdStarted();
                    adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
                }
                break;
            case CONVIVA_AD_END:
                endAd();
                break;
            case CONVIVA_AD_POD_END:
                adPodActive = false;
                playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportAdBreakEnded();
                }
                break;
            case CONVIVA_BITRATE_UPDATE:
                // Bits per second become kbps, for example 2500000 gives 2500. A missing or zero
                // value stores 0, which blocks any later replay.
                int newBitrate = data.getInt("bitrate", 0) / 1000;
                bitrate = newBitrate;
                if (bitrate > 0) {
                    // Routed by playback state; the ad path is further gated on adActive inside
                    // reportAdBitrate.
                    if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS) {
                        reportAdBitrate(newBitrate);
                    } else {
                        reportPlaybackBitrate(newBitrate);
                    }
                }
                break;
            case CONVIVA_SESSION_ERROR:
                String error;
                // Falls back to "VIDEO_ERROR" when no reason was set, for example on error paths
                // that are not load or playback errors.
                if (data.getString("reason") != null) error = data.getString("reason");
                else error = "VIDEO_ERROR";
                // An active ad fails on its own object, which is then released, and adActive is
                // cleared before the content check below.
                if (adActive && adAnalytics != null) {
                    adActive = false;
                    adAnalytics.reportAdFailed(error);
                    adAnalytics.release();
                    adAnalytics = null;
                }
                // Closes an open pod so the content session is not left inside an ad break.
                if(adPodActive){
                    reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
                }
                // Content errors are always sent as FATAL, and this does not require a session
                // key.
                if (videoAnalytics != null && !adActive) {
                    videoAnalytics.reportPlaybackError(error, ConvivaSdkConstants.ErrorSeverity.FATAL);
                }
                break;
            case CONVIVA_PLAYER_SEEK_START:
                // The seek position is truncated to an int in whatever units the bundle carries.
                int seekPos = (int)data.getDouble("seekPos", 0);
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", seekPos);
                }
                break;
            case CONVIVA_PLAYER_SEEK_END:
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");
                }
                break;
        }
    }

    /**
     * Metric helpers send nothing until both the object and the session key exist.
     */
    private void reportPlaybackState(ConvivaSdkConstants.PlayerState state) {
        if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_state", state);
        }
    }

    private void reportPlaybackBitrate(int bitrate) {
        if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bitrate);
        }
    }

    /**
     * Ad bitrate additionally requires an active ad.
     */
    private void reportAdBitrate(int bitrate) {
        if (adAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY && adActive) {
            adAnalytics.reportAdMetric("Conviva.playback_bitrate", bitrate);
        }
    }

    /**
     * Keys come from the configured context mapping and values from contextMetadata after macro
     * replacement. User tags are added afterwards, so a user key overrides a context key of the
     * same name. Without a context mapping, user tags are not added either.
     */
    private HashMap<String, String> collectContextTags() {
        // contextMetadata is used for application (global) tags. userMetadata is used for user (static) tags
        HashMap<String, String> contextMap = new HashMap<>();
        if (convivaConfig.contextMapping != null && contextMetadata != null){
            Iterator<String> iterator = convivaConfig.contextMapping.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = macroManager.replaceMacros(contextMetadata.get(key));
                contextMap.put(key, value);
            }
            if(userMetadata != null) {
                iterator = userMetadata.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    String value = macroManager.replaceMacros(userMetadata.optString(key));
                    contextMap.put(key, value);
                }
            }
        }
        return contextMap;
    }

    /**
     * Key precedence is adid, then adId, then adID, and "NA" is returned when none is present.
     */
    private String resolveAdId(Bundle data) {
        String adId = "NA";
        if (data.containsKey("adid")) {
            adId = data.getString("adid");
        } else if (data.containsKey("adId")) {
            adId = data.getString("adId");
        } else if (data.containsKey("adID")) {
            adId = data.getString("adID");
        }
        return adId;
    }

    /**
     * Falls back to the ad id, so an untitled ad uses the same precedence and the same "NA"
     * default.
     */
    private String resolveAdTitle(Bundle data) {
        if (data.containsKey("adTitle")) {
            return data.getString("adTitle", "NA");
        } else {
            return resolveAdId(data);
        }
    }

    /**
     * Starts from a copy of the pod metadata and overwrites the keys both maps share, namely
     * assetName, duration and isLive. The stream url is the current time in ms. isLive reads
     * curIsVod with VOD as the default. Duration is passed as whatever object the bundle holds.
     * isSlate is true only when the AD_POD_TYPE macro resolves to "Slate", and most other fields
     * are constants.
     */
    private HashMap<String, Object> buildAdParams(Bundle data) {
        HashMap<String, Object> params = new HashMap<>(adMetadata);
        String adId = resolveAdId(data);
        String adTitle = resolveAdTitle(data);
        // getTime on a Timestamp built from the current millis returns those same millis.
        String stamp = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
        params.put("Conviva.assetName", adTitle);
        params.put("Conviva.streamUrl", stamp);
        boolean isLive = !data.getBoolean("curIsVod", true);
        params.put("Conviva.isLive", isLive);
        Object duration = data.get("duration");
        params.put("Conviva.duration", duration);
        params.put("Conviva.encodedFrameRate", 30);
        params.put("c3.ad.id", adId);
        params.put("c3.ad.system", "NA");
        params.put("c3.ad.isSlate", Objects.equals(macroManager.replaceMacros("{{AD_POD_TYPE}}"), "Slate"));
        params.put("c3.ad.mediaFileApiFramework", "NA");
        params.put("c3.ad.unitName", "NA");
        params.put("c3.ad.sequence", data.get("seq"));
        params.put("c3.ad.creativeId", "NA");
        params.put("c3.ad.creativeName","NA");
        params.put("c3.ad.breakId", "NA");
        params.put("c3.ad.category", "NA");
        params.put("c3.ad.classification", "NA");
        params.put("c3.ad.advertiser", "NA");
        params.put("c3.ad.advertiserCategory", "NA");
        params.put("c3.ad.advertiserId", "NA");
        params.put("c3.ad.campaignName", "NA");
        params.put("c3.ad.dayPart","NA");
        params.put("c3.ad.adManagerName","AKTA");
        params.put("c3.ad.adManagerVersion","NA");
        params.put("c3.ad.sessionStartEvent", "NA");
        params.put("c3.ad.firstAdSystem", "NA");
        params.put("c3.ad.firstAdId", "NA");
        params.put("c3.ad.firstCreativeId", "NA");

        return params;
    }

    /**
     * Maps "midroll" to Mid-roll and "postroll" to Post-roll, in any case, and anything else, null
     * included, to Pre-roll. isLive comes from config rather than the stream. Viewer id and player
     * name come from asset metadata through macro replacement.
     */
    private HashMap<String, Object> buildAdPodMetadata(Bundle dataBundle, String adType){
        Log.d(TAG, "AdPodBundled"+dataBundle);
        HashMap<String, Object> params = new HashMap<>();
        String typeString = "Pre-roll";
        boolean isLive = JalvilixConfig.getInstance().conviva.isLive;
        if (adType != null) {
            if (adType.equalsIgnoreCase("midroll")) {
                typeString = "Mid-roll";
            } else if (adType.equalsIgnoreCase("postroll")) {
                typeString = "Post-roll";
            }
        }
        podIndex++;
        // The duration is truncated, for example 29.9 gives 29.
        int duration = (int)dataBundle.getDouble("duration", 0);
        if (duration == 0) duration++; // a zero duration is reported as 1
        String adStitcher = dataBundle.getString("adStitcherType", "NA");

        params.put("Conviva.assetName", "NA");
        params.put("Conviva.duration", duration);
        params.put("Conviva.podIndex", podIndex);
        params.put("Conviva.podPosition", typeString);
        params.put("Conviva.isLive", isLive);
        params.put("Conviva.viewerId", macroManager.replaceMacros(assetMetadata.get("viewerId")));
        params.put("Conviva.playerName", macroManager.replaceMacros(assetMetadata.get("applicationName")));
        params.put("Conviva.framework", VideoSdk.getSdkName());
        params.put("Conviva.frameworkVersion", VideoSdk.getVersion());
        params.put("c3.ad.adStitcher", adStitcher);
        return params;
    }

    /**
     * Liveness comes from the STREAMTYPE macro, or from config when the macro is null. The stream
     * url comes from mapped metadata, or from the current ms time when that is empty. Viewer id is
     * the advertising ID, empty when ad tracking is limited, or ANDROID_ID if the lookup throws.
     * Any other exception is logged, and the partly filled map is returned.
     */
    public Map<String, Object> buildContentMetadata() {
        Map<String, Object> contentMetadata = new HashMap<>();
        try {
            String videoStreamType = macroManager.replaceMacros("{{STREAMTYPE}}");
            boolean isLive;
            if (videoStreamType == null) {
                isLive = JalvilixConfig.getInstance().conviva.isLive;
            } else {
                isLive = videoStreamType.equalsIgnoreCase("live");
            }
            String stamp = macroManager.replaceMacros(assetMetadata.get("streamUrl"));
            if (stamp == null || stamp.isEmpty()) {
                stamp = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
            }
            contentMetadata.put("Conviva.streamUrl", stamp);
            if (assetMetadata.get("assetName") != null) {
                // Use the asset name if defined, else fall back to the program name
                contentMetadata.put("Conviva.assetName", macroManager.replaceMacros(assetMetadata.get("assetName")));
            } else {
                contentMetadata.put("Conviva.assetName", macroManager.replaceMacros("[[PROGRAM_NAME]]"));
            }
            contentMetadata.put("Conviva.isLive", isLive);
            String advId;
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(JalvilixConfig.getInstance().appContext.get());
                advId = idInfo != null && !idInfo.isLimitAdTrackingEnabled() ? idInfo.getId() : "";
            } catch (Exception e) {
                advId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                Logger.error(TAG, "Exception occured trying to fetch advertising ID");
            }
            String player = macroManager.replaceMacros("{{PLAYER_NAME}}");

            contentMetadata.put("Conviva.playerName", player);
            contentMetadata.put("Conviva.viewerId", advId);

            String defaultResource = macroManager.replaceMacros(assetMetadata.get("defaultResource"));
            // A null or empty mapped resource falls back to cdnProvider, which may itself be null.
            contentMetadata.put("Conviva.defaultResource", defaultResource == null || defaultResource.isEmpty() ? cdnProvider : defaultResource);

            Map<String, String> contextMap = collectContextTags();
            if (!contextMap.isEmpty()) {
                contentMetadata.putAll(contextMap);
            }
            String lengthValue;
            // Uses the mapped duration unless a resend is pending, and otherwise the VIDEO_LENGTH
            // macro. For a VOD with no mapped duration and an unparsable or zero length, the first
            // build sets pending and omits Conviva.duration. VIDEO_STARTED then clears pending and
            // rebuilds, so a length of "5400.7" is sent as 5400. durationFlagged stops a second
            // deferral, so a still-zero length is sent as 0.
            if (!durationPending && assetMetadata.get("duration") != null) {
                lengthValue = macroManager.replaceMacros(assetMetadata.get("duration"));
            } else {
                lengthValue = macroManager.replaceMacros("{{VIDEO_LENGTH}}");
            }
            int duration = 0;
            try {
                duration = (int) Double.parseDouble(lengthValue);
                if (!isLive && duration == 0 && !durationFlagged) {
                    durationPending = true;
                    durationFlagged = true;
                }
            } catch (NumberFormatException e) {
                if (!isLive && !durationFlagged) {
                    durationPending = true;
                    durationFlagged = true;
                }
            }
            if (!durationPending) {
                contentMetadata.put("Conviva.duration", duration);
            }
            // The frame rate is always reported as 30, for content and ads alike.
            contentMetadata.put("Conviva.encodedFrameRate", 30);
        } catch (Exception exception) {
            Logger.debug(TAG, "Error creating Conviva content metadata:" + exception.getLocalizedMessage());
        }
        return contentMetadata;
    }

    /**
     * Ends and releases any previous video object before building a new one and requesting
     * playback with fresh content info. The key read right after the request may still be missing,
     * in which case reportEvent rereads it on later calls. Exceptions are only logged.
     */
    public void createVideoAnalytics() {
        try {
            if (videoAnalytics != null) {
                videoAnalytics.reportPlaybackEnded();
                videoAnalytics.release();
            }
            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
            contentInfo = buildContentMetadata();
            videoAnalytics.reportPlaybackRequested(contentInfo);
            sessionId = videoAnalytics.getSessionId();
            if (sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                Logger.debug(TAG, "Session ID created :: " + sessionId);
            } else {
                Logger.debug(TAG, "Session key NOT created.");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Conviva Analytics Manager couldn't be created.");
        }
    }

}
