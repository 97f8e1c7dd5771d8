package jalvilix.core;

/**
 * Event types that will be received through the PlayerEventListener
 * */
public enum PlayerEvent {

    /**
     * VIDEO_PREPARED player event
     * */
    VIDEO_PREPARED,

    /**
     * VIDEO_PLAYHEAD player event
     * */
    VIDEO_PLAYHEAD,

    /**
     * VIDEO_STARTED player event
     * */
    VIDEO_STARTED,

    /**
     * VIDEO_PAUSED player event
     * */
    VIDEO_PAUSED,

    /**
     * VIDEO_RESUMED player event
     * */
    VIDEO_RESUMED,

    /**
     * VIDEO_ENDED player event
     * */
    VIDEO_ENDED,

    /**
     * VIDEO_BUFFERING_COMPLETED player event
     * */
    VIDEO_BUFFERING_COMPLETED,

    /**
     * VIDEO_BUFFERING_STARTED player event
     * */
    VIDEO_BUFFERING_STARTED,

    /**
     * VIDEO_PLAYBACK_ERROR player event
     * */
    VIDEO_PLAYBACK_ERROR,

    /**
     * VIDEO_PLAYLIST_COMPLETED player event
     * */
    VIDEO_PLAYLIST_COMPLETED,

    /**
     * VIDEO_BITRATE_CHANGED player event
     * */
    VIDEO_BITRATE_CHANGED,

    /**
     * VIDEO_MUTED player event
     * */
    VIDEO_MUTED,

    /**
     * VIDEO_UNMUTED player event
     * */
    VIDEO_UNMUTED,

    /**
     * VIDEO_VOLUME_CHANGED player event
     * */
    VIDEO_VOLUME_CHANGED,

    /**
     * VIDEO_CC_AVAILABLE player event
     * */
    VIDEO_CC_AVAILABLE,

    /**
     * STREAMINFO_CONTENT_STARTED player event
     * */
    STREAMINFO_CONTENT_STARTED,

    /**
     * STREAMINFO_ADPOD_LIST player event
     * */
    STREAMINFO_ADPOD_LIST,

    /**
     * STREAMINFO_ADPOD_STARTED player event
     * */
    STREAMINFO_ADPOD_STARTED,

    /**
     * STREAMINFO_AD_STARTED player event
     * */
    STREAMINFO_AD_STARTED,

    /**
     * IMA_AD_BREAK_READY player event
     * */
    IMA_AD_BREAK_READY,

    /**
     * IMA_AD_TAPPED player event
     * */
    IMA_AD_TAPPED,

    /**
     * IMA_AD_SKIPPED player event
     * */
    IMA_AD_SKIPPED,

    /**
     * IMA_AD_PROGRESS player event
     * */
    IMA_AD_PROGRESS,

    /**
     * IMA_AD_BUFFERING player event
     * */
    IMA_AD_BUFFERING,

    /**
     * IMA_AD_BREAK_STARTED player event
     * */
    IMA_AD_BREAK_STARTED,

    /**
     * IMA_AD_BREAK_ENDED player event
     * */
    IMA_AD_BREAK_ENDED,

    /**
     * IMA_AD_PERIOD_STARTED player event
     * */
    IMA_AD_PERIOD_STARTED,

    /**
     * IMA_AD_PERIOD_ENDED player event
     * */
    IMA_AD_PERIOD_ENDED,

    /**
     * STREAMINFO_SLATE_STARTED player event
     * */
    STREAMINFO_SLATE_STARTED,

    /**
     * CHROMECAST_CONNECTED player event
     * */
    CHROMECAST_CONNECTED,

    /**
     * CHROMECAST_CUSTOM_DATA_RECEIVED player event
     * */
    CHROMECAST_CUSTOM_DATA_RECEIVED,

    /**
     * CHROMECAST_DEVICE_SESSION_ESTABLISHED player event
     * */
    CHROMECAST_DEVICE_SESSION_ESTABLISHED,

    /**
     * CHROMECAST_DISCONNECTED player event
     * */
    CHROMECAST_DISCONNECTED,

    /**
     * CHROMECAST_ERROR player event
     * */
    CHROMECAST_ERROR,

    /**
     * View-level events raised by the player view rather than by playback itself.
     */
    VIDEOVIEW_TABBED,
    VIDEOVIEW_WHY_THIS_AD_CLICKED,
    /**
     * The misspelled name is the public constant and must stay as written, since listeners match
     * on it.
     */
    VIDEOVIEW_AD_ICON_DISAPLAYED,
    VIDEOVIEW_SIZE_CHANGED,
    VIDEOVIEW_SWIPED,
    /**
     * Fullscreen changes are only requested here; whatever handles the event decides whether to
     * apply them.
     */
    VIDEOVIEW_FULLSCREEN_ON_REQUESTED,
    VIDEOVIEW_FULLSCREEN_OFF_REQUESTED,
}
