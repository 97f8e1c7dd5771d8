/* Stand-in (stubs/): ExoPlayer 2.12's Player interface (states and Player.EventListener). */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /**
     * Player.EventListener: called on the player's thread.
     */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        /**
         * @param playbackState one of STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED
         */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        /**
         * Playing is playWhenReady while ready.
         */
        default void onIsPlayingChanged(boolean isPlaying) {
        }
    }
}
