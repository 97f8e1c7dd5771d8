/* Stand-in (stubs/): ExoPlayer 2.12's HlsMasterPlaylist. */
package com.google.android.exoplayer2.source.hls.playlist;

/**
 * Only baseUri is kept; ExoPlayer's class also lists the variants and renditions.
 */
public final class HlsMasterPlaylist {
    /**
     * baseUri: where the playlist was loaded from.
     */
    public final String baseUri;

    public HlsMasterPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
