/* Stand-in (stubs/): ExoPlayer 2.12's PrivFrame (an ID3 private frame). */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class PrivFrame implements Metadata.Entry {
    /**
     * The frame's private data.
     */
    public final byte[] privateData;

    /**
     * ExoPlayer's also takes the owner string.
     */
    public PrivFrame(byte[] privateData) {
        this.privateData = privateData;
    }
}
