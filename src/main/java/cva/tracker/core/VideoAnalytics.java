package cva.tracker.core;

import android.content.Context;

import cva.tracker.context.ContextHolder;
import app.analytics.session.Session;
import media.player.sdk.analytics.plugins.cva.tracker.util.ParamMapper;

import java.util.HashMap;

/**
 * Thin wrapper mapping player-level reports onto a Session, converting map values to strings
 * first.
 */
public class VideoAnalytics {

    /**
     * Only the first create call's ids and config URL are used; later calls get this same
     * instance.
     */
    private static VideoAnalytics instance;

    /* internal properties */
    private Session tracker;

    private VideoAnalytics(String trackerId, String configUrl, String accessKey) {
        tracker = new Session(trackerId, configUrl, accessKey);
    }

    public static VideoAnalytics create(Context context, String trackerId, String configUrl, String accessKey) {
        // Stored before the Session is built, so code reading ContextHolder during construction
        // can see it.
        ContextHolder.context = context;
        return getOrCreate(trackerId, configUrl, accessKey);
    }

    /**
     * Not synchronized; two threads creating at once could each build an instance.
     */
    public static VideoAnalytics getOrCreate(String trackerId, String configUrl, String accessKey) {
        if (instance == null) {
            instance = new VideoAnalytics(trackerId, configUrl, accessKey);
        }

        return instance;
    }

    public String getVersion() {
        return "v1.a.0.3";
    }

    /**
     * Used to mark start time for content load.
     */
    public void reportLoadStart() {
        tracker.markStartTime();
    }

    /**
     * Used when the SDK reports that it is ready.
     */
    public void reportSdkReady() {
        tracker.playerLoaded();
    }

    /**
     * Used to report what type of currently played program is.
     */
    public void reportLiveMetadata(HashMap<String, Object> metadata) {
        HashMap<String, String> fixedMetadata = ParamMapper.toStringMap(metadata);
        tracker.programChanged(fixedMetadata);

    }

    /**
     * Used to report metadata of the loaded video, such as media id and stream type.
     *
     * @param metadata object to send
     */
    public void reportVideoLoad(HashMap<String, Object> metadata) {
        HashMap<String, String> fixedMetadata = ParamMapper.toStringMap(metadata);
        tracker.sendContentMetadata(fixedMetadata);
    }

    /**
     * Used when content or ad playback starts.
     */
    public void reportVideoStart() {
        tracker.videoStart();
    }

    /**
     * Used when user interact with player to pause current video
     */
    public void reportPause() {
        tracker.videoPause();
    }

    /**
     * Used when user interact with player to resume current video
     */
    public void reportResume() {
        tracker.videoPlay();
    }

    /**
     * Used when user interact with player to seek in current video.
     */
    public void reportSeek() {
        tracker.videoSeek();
    }

    /**
     * Used after the video has ended.
     */
    public void reportVideoEnd() {
        tracker.videoStop();
    }

    /**
     * Used when SDK reports that an ad started.
     */
    public void reportAdStart(HashMap<String, Object> metadata) {
        HashMap<String, String> fixedMetadata = ParamMapper.toStringMap(metadata);
        tracker.adStart(fixedMetadata);
    }

    /**
     * Used when SDK sends 25% message
     */
    public void reportAd25Percent() {
        tracker.adFirstQuarter();
    }

    /**
     * Used when SDK sends 50% message
     */
    public void reportAd50Percent() {
        tracker.adSecondQuarter();
    }

    /**
     * Used when SDK sends 75% message
     */
    public void reportAd75Percent() {
        tracker.adThirdQuarter();
    }

    /**
     * Used when SDK detects media playback error
     */
    public void reportError() {
        tracker.playFail();
    }

    /**
     * Used when SDK messages that play head position changes to track history
     *
     * @param position in seconds
     * @param length in seconds
     */
    public void reportPlayhead(long position, long length) {
        tracker.updatePlayhead(position, length);
    }

    /**
     * Used to report end for current ad segment.
     */
    public void endAd() {
        tracker.adComplete();
    }

    public void reportContentStart(HashMap<String, Object> metadata) {
        HashMap<String, String> fixedMetadata = ParamMapper.toStringMap(metadata);
        tracker.contentStart(fixedMetadata);
    }

    public void reportPlaylistComplete() {
        tracker.videoComplete();
    }

    /**
     * Resets the session after the video end; CvaManager calls it for every finished video.
     */
    public void flush() {
        tracker.reset();
    }

    public void setLocation(String latitude, String longitude) {
        tracker.setLocation(latitude, longitude);
    }
    
    public void reportBuffering() {
        tracker.rebuffer();
    }

    public void reportBitrate(String bitrate) {
        tracker.setBitrate(bitrate);
    }
}
