/* Stand-in (stubs/): ExoPlayer 2.12's Player interface (states and Player.EventListener), under its obfuscated name c.f.b.b.f1. */
package c.f.b.b;

import c.f.b.b.f2.x0;
import c.f.b.b.h2.k_2;

public interface f1 {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    /**
     * addListener.
     */
    void x(b_2 listener);

    /**
     * removeListener.
     */
    void A(b_2 listener);

    /**
     * Player.EventListener: called on the player's thread.
     */
    interface b_2 {
        default void onTimelineChanged(s1 timeline, int reason) {
        }

        default void onTracksChanged(x0 trackGroups, k_2 trackSelections) {
        }

        /**
         * @param playbackState one of STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED
         */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(m0 error) {
        }

        /**
         * Playing is playWhenReady while ready.
         */
        default void onIsPlayingChanged(boolean isPlaying) {
        }
    }
}
