/* Stand-in (stubs/): ExoPlayer 2.12's AnalyticsListener and its EventTime, under their obfuscated names c.f.b.b.v1.c_2 / c_2.a_2. */
package c.f.b.b.v1;

import c.f.b.b.q0;
import c.f.b.b.s1;

public interface c_2 {

    /**
     * EventTime: when an event happened.
     */
    final class a_2 {
        public final long realtimeMs;
        public final s1 timeline;
        public final long currentPlaybackPositionMs;

        public a_2(long realtimeMs, s1 timeline, long currentPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    /**
     * onDecoderInputFormatChanged: a renderer of trackType now plays format.
     */
    default void c(a_2 eventTime, int trackType, q0 format) {
    }

    /**
     * onVideoSizeChanged.
     */
    default void b(a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
