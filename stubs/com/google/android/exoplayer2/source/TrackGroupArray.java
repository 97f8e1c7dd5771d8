/* Stand-in (stubs/): ExoPlayer 2.12's TrackGroupArray. */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    /**
     * The number of groups.
     */
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        this.length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
