/* Stand-in (stubs/): ExoPlayer 2.12's TrackGroup (formats of one content, e.g. a stream's variants). */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    /**
     * The number of formats.
     */
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        // An empty group is accepted here; ExoPlayer's constructor rejects it.
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
