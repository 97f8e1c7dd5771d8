package jalvilix.core;

/**
 * Event types that will be received through the SdkEventListener
 * */
public enum SdkEvent {
    /**
     * SDK Ready to play a video.
     * */
    SDK_READY,

    /**
     * SDK is about to play new program video.
     * */
    NEW_PROGRAM_WILL_START,

    /**
     * MCP video metadata has been retrieved.
     * */
    NEW_PROGRAM_METADATA,
    /**
     * Beacon info has been retrieved.
     * */
    NEW_BEACON_INFO,
    /**
     * Event: Notification that the player has
     * started to process a request to load the video.
     * */
    VIDEO_LOAD_STARTED,
    /**
     * Video successfully loaded and ready to play.
     * */
    VIDEO_LOAD_SUCCESS,
    /**
     * Video failed to load.
     * */
    VIDEO_LOAD_FAILURE,

    /**
     * Video failover successful.
     * */
    VIDEO_FAILOVER_SUCCESS,
    /**
     * Video failover failed.
     * */
    VIDEO_FAILOVER_FAILURE,

    /**
     * Authorization error
     * */
    AUTHZ_ERROR,

    /**
     * MCP feed is ready.
     * */
    MCP_FEED_READY,

    /**
     * Carries stream time information; nothing shown posts it.
     */
    NEW_STREAM_TIME_INFO,
}
