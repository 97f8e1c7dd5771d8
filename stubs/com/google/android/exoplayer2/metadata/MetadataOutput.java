/* Stand-in (stubs/): ExoPlayer 2.12's MetadataOutput. */
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    /**
     * onMetadata: timed metadata reached in the stream.
     */
    void onMetadata(Metadata metadata);
}
