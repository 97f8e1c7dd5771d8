/* Stand-in (stubs/): ExoPlayer 2.12's DefaultLoadControl and its Builder; the stand-in player buffers nothing, so it has nothing to set. */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        /**
         * setBufferDurationsMs: the stand-in player loads no media data, so it buffers nothing to
         * control.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            // Ignores all four values, with none of ExoPlayer's checks, which throw
            // IllegalArgumentException on inconsistent durations.
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
