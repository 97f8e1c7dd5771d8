/*
 * Holds process-wide tracker settings in one lazily created instance: key tables that
 * PayloadBuilder passes to ParamMapper, the debug and geolocation flags, a heartbeat interval and
 * the log level setter. Fields are public and mutable, so values written by callers such as
 * CvaManager are seen by every later reader.
 */
package app.analytics.session;

import media.player.sdk.analytics.plugins.cva.tracker.util.Log2;

import java.util.HashMap;

public class TrackerConfig {
    private static TrackerConfig instance;

    public Boolean debugMode;
    public Boolean geoLocationEnabled;
    public String sessionKey;
    public String networkHost;
    public HashMap<String, String> contentKeys;
    public HashMap<String, String> liveKeys;
    public HashMap<String, String> adKeys;
    public HashMap<String, String> qosKeys;
    public HashMap<String, String> liveMetadataKeys;
    public HashMap<String, String> vodMetadataKeys;
    public double heartbeatSeconds;

    private TrackerConfig() {
        initMappings();
        initFlags();
        initDefaults();
    }

    /**
     * Each table pairs a metadata name with a key, e.g. pod_position with ad:pod_pos; in the VOD
     * and live metadata tables every name is paired with itself.
     */
    private void initMappings() {
        contentKeys = new HashMap<>();
        contentKeys.put("content_type", "a:type");
        contentKeys.put("device_type", "d:type");
        contentKeys.put("device_operation_system", "d:os");
        contentKeys.put("media_id", "a:id");
        contentKeys.put("player_type", "p:type");
        contentKeys.put("player_version", "p:ver");
        contentKeys.put("stream_type", "a:stream_type");
        contentKeys.put("user_id", "u:id");

        liveKeys = new HashMap<>();
        liveKeys.put("channel_id", "l:channel_id");
        liveKeys.put("event_id", "l:event_id");
        liveKeys.put("event_type", "l:event_type");

        adKeys = new HashMap<>();
        adKeys.put("ad_id", "ad:id");
        adKeys.put("ad_name", "ad:ad_name");
        adKeys.put("pod_name", "ad:pod_name");
        adKeys.put("pod_position", "ad:pod_pos");

        vodMetadataKeys = new HashMap<>();
        vodMetadataKeys.put("title", "title");
        vodMetadataKeys.put("description", "description");
        vodMetadataKeys.put("programName", "programName");
        vodMetadataKeys.put("seasonNumber", "seasonNumber");
        vodMetadataKeys.put("episodeNumber", "episodeNumber");
        vodMetadataKeys.put("thumbnailUrl", "thumbnailUrl");
        vodMetadataKeys.put("videoSrc", "videoSrc");
        vodMetadataKeys.put("videoType", "videoType");
        vodMetadataKeys.put("publishedTime", "publishedTime");
        vodMetadataKeys.put("duration", "duration");
        vodMetadataKeys.put("customData", "customData");

        liveMetadataKeys = new HashMap<>();
        liveMetadataKeys.put("title", "title");
        liveMetadataKeys.put("description", "description");
        liveMetadataKeys.put("programName", "programName");
        liveMetadataKeys.put("seasonNumber", "seasonNumber");
        liveMetadataKeys.put("episodeNumber", "episodeNumber");
        liveMetadataKeys.put("thumbnailUrl", "thumbnailUrl");
        liveMetadataKeys.put("startTime", "startTime");
        liveMetadataKeys.put("endTime", "endTime");
        liveMetadataKeys.put("publishedTime", "publishedTime");
        liveMetadataKeys.put("duration", "duration");
        liveMetadataKeys.put("customData", "customData");

        qosKeys = new HashMap<>();
        qosKeys.put("sec", "w:sec");
        qosKeys.put("hot_spots", "w:hs");
        qosKeys.put("bitrate", "q:bitrate");
    }

    /**
     * Flags start as Boolean.FALSE instead of null, so code that unboxes them, like buildPayload
     * reading geoLocationEnabled, works before anyone sets them.
     */
    private void initFlags() {
        debugMode = Boolean.FALSE;
    }

    private void initDefaults() {
        heartbeatSeconds = 10.0;
        geoLocationEnabled = Boolean.FALSE;
    }

    /**
     * Creates the instance on first call; later writes to its public fields last for the life of
     * the process.
     */
    public static TrackerConfig getInstance() {
        if (instance == null) {
            instance = new TrackerConfig();
        }
        return instance;
    }

    /**
     * Sets the log level; values outside the known levels are ignored.
     *
     * @param logLevel ordinal of the log level, from verbose to off
     */
    public void setLogLevel(int logLevel) {
        if (logLevel >= Log2.LogLevel.verbose.ordinal() && logLevel <= Log2.LogLevel.off.ordinal()) {
            Log2.level = Log2.LogLevel.values()[logLevel];
        }
    }
}
