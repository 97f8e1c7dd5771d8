/* Stand-in (stubs/): ExoPlayer 2.12's HlsManifest (what a player's getCurrentManifest gives for HLS). */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;

/**
 * ExoPlayer's HlsManifest also holds the media playlist, which this stub lacks.
 */
public final class HlsManifest {
    public final HlsMasterPlaylist masterPlaylist;

    public HlsManifest(HlsMasterPlaylist masterPlaylist) {
        this.masterPlaylist = masterPlaylist;
    }
}
