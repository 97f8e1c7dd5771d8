/* Stand-in (stubs/): ExoPlayer 2.12's AnalyticsListener and its EventTime. */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;

/**
 * EventTime is empty here; ExoPlayer's carries realtime, timeline and playback position.
 */
public interface AnalyticsListener {

    /**
     * EventTime: when an event happened; no listener here reads it.
     */
    final class EventTime {
    }

    /**
     * onDecoderInputFormatChanged: a renderer of trackType now plays format.
     */
    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }

    default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
