/* Stand-in (stubs/): ExoPlayer 2.12's MediaSourceFactory. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSourceFactory {
    /**
     * setDrmSessionManager: the sources made afterwards request their licence through it.
     */
    MediaSourceFactory d(c.f.b.b.z1.r drmSessionManager);

    MediaSource createMediaSource(Uri uri);

    /**
     * createMediaSource(MediaItem): the source of the item's URI.
     */
    default MediaSource createMediaSource(com.google.android.exoplayer2.MediaItem mediaItem) {
        // ExoPlayer reverses these: its Uri form defaults to the MediaItem one.
        return createMediaSource(mediaItem.uri);
    }
}
