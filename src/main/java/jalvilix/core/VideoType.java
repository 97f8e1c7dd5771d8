package jalvilix.core;

/**
 * VideoType is an enumeration of the possible video types.
 **/
public enum VideoType {

    /**
     * Videos of this type are loaded by id; go-live and failover reload only through this type.
     */
    VIDEO_TYPE_MCP,

    VIDEO_TYPE_MCP_DIRECT,

    /**
     * Plain URL playback; go-live and failover skip it and never reload a URL video.
     */
    VIDEO_TYPE_URL,

}
