/* Stand-in (stubs/): ExoPlayer 2.12's Timeline: what a prepared media source describes. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * A concrete class with one duration here; ExoPlayer's Timeline is abstract and read through
 * windows and periods.
 */
public final class Timeline {
    private final long durationMs;
    private final Object manifest;
    private final TrackGroupArray trackGroups;

    /**
     * @param durationMs the media's duration, or g0.TIME_UNSET for a live stream (no end)
     * @param manifest the source's manifest (an HLS HlsManifest), or null
     * @param trackGroups the media's tracks, grouped
     */
    public Timeline(long durationMs, Object manifest, TrackGroupArray trackGroups) {
        this.durationMs = durationMs;
        this.manifest = manifest;
        this.trackGroups = trackGroups;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public Object getManifest() {
        return manifest;
    }

    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }
}
