/* Stand-in (stubs/): ExoPlayer 2.12's TrackSelectionArray: the format each renderer plays (null when none). */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public final class TrackSelectionArray {
    /**
     * The number of renderers.
     */
    public final int length;
    private final Format[] selections;

    public TrackSelectionArray(Format... selections) {
        this.selections = selections;
        this.length = selections.length;
    }

    /**
     * This gives a Format here; ExoPlayer's get gives the renderer's TrackSelection, or null.
     */
    public Format get(int rendererIndex) {
        return selections[rendererIndex];
    }
}
