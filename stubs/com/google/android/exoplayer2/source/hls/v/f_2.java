/* Stand-in (stubs/): ExoPlayer 2.12's HlsMasterPlaylist, under its obfuscated name source.hls.v.f_2. */
package com.google.android.exoplayer2.source.hls.v;

public final class f_2 {
    /**
     * baseUri: where the playlist was loaded from.
     */
    public final String a;

    public f_2(String baseUri) {
        this.a = baseUri;
    }
}
