/* Stand-in (stubs/): ExoPlayer 2.12's AnalyticsListener and its EventTime, under their obfuscated names c.f.b.b.v1.c_2 / c_2.a_2. */
package c.f.b.b.v1;

import c.f.b.b.q0;

public interface c_2 {

    /**
     * EventTime: when an event happened; no listener here reads it.
     */
    final class a_2 {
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
