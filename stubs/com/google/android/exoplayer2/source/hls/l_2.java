/* Stand-in (stubs/): ExoPlayer 2.12's HlsManifest (what a player's getCurrentManifest gives for HLS), under its obfuscated name source.hls.l_2. */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.v.f_2;

public final class l_2 {
    /**
     * masterPlaylist.
     */
    public final f_2 a;

    public l_2(f_2 masterPlaylist) {
        this.a = masterPlaylist;
    }
}
