package analytics.conviva;

/**
 * Definitions for various playback states
 **/
 enum PlaybackState {

    /**
     * Player is stopped
     */
    PLAYBACK_STATE_STOP,

    /**
     * Player is in buffering status
     */
    PLAYBACK_STATE_BUFFERING,

    /**
     * Player is in playing status
     */
    PLAYBACK_STATE_PLAYING,

    /**
     * Player is paused
     */
    PLAYBACK_STATE_PAUSED,

    /**
     * An ad is in progress
     */
    PLAYBACK_STATE_AD_IN_PROGRESS,

}
