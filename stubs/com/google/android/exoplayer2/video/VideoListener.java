/* Stand-in (stubs/): ExoPlayer 2.12's VideoListener. */
package com.google.android.exoplayer2.video;

public interface VideoListener {

    /**
     * onRenderedFirstFrame: the first frame of the prepared video is on the player's surface.
     * Called on the player's thread.
     */
    default void onRenderedFirstFrame() {
    }
}
