/* Stand-in (stubs/): ExoPlayer 2.12's TextInformationFrame (an ID3 text frame). */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class TextInformationFrame implements Metadata.Entry {
    /**
     * The frame's value.
     */
    public final String value;

    /**
     * ExoPlayer's also takes the frame id and a description.
     */
    public TextInformationFrame(String value) {
        this.value = value;
    }
}
