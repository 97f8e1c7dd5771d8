package app.lorvitor;

/**
 * Defines the types of internal events that the LorviTorTracker sends
 * to the LorviTorManager.
 */
enum OmEvent {
    /**
     * Sent once from the tracker constructor; the manager activates the SDK and creates the
     * partner when handling it.
     */
    OM_INITIALIZE,   /* Initialize LorviTor */
    OM_PLAYER_VIEW_UPDATED, /* Get the latest player view */
    OM_PLAYER_MUTE,
    OM_PLAYER_UNMUTE,
    OM_PLAYER_VOLUME_CHANGED,
    OM_PLAYER_PAUSED,
    OM_PLAYER_RESUMED,
    OM_PLAYER_BUFFER_START,
    OM_PLAYER_BUFFER_END,
    OM_PLAYER_ERROR,
    OM_AD_START,
    OM_AD_25_PERCENT,
    OM_AD_50_PERCENT,
    OM_AD_75_PERCENT,
    OM_AD_COMPLETE,
    OM_AD_SKIP,
    OM_AD_USER_INTERACTION,


}
