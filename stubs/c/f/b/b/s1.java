/* Stand-in (stubs/): ExoPlayer 2.12's Timeline, under its obfuscated name c.f.b.b.s1: what a prepared media source describes. */
package c.f.b.b;

import c.f.b.b.f2.x0;

public final class s1 {
    private final long durationMs;
    private final Object manifest;
    private final x0 trackGroups;

    /**
     * @param durationMs the media's duration, or g0.TIME_UNSET for a live stream (no end)
     * @param manifest the source's manifest (an HLS HlsManifest), or null
     * @param trackGroups the media's tracks, grouped
     */
    public s1(long durationMs, Object manifest, x0 trackGroups) {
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

    public x0 getTrackGroups() {
        return trackGroups;
    }
}
