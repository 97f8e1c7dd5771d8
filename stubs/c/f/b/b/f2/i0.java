/* Stand-in (stubs/): ExoPlayer 2.12's MediaSourceFactory, under its obfuscated name c.f.b.b.f2.i0. */
package c.f.b.b.f2;

import android.net.Uri;

public interface i0 {
    /**
     * setDrmSessionManager: the sources made afterwards request their licence through it.
     */
    i0 d(c.f.b.b.z1.r drmSessionManager);

    /**
     * createMediaSource.
     */
    d0 e(Uri uri);

    /**
     * createMediaSource(MediaItem): the source of the item's URI.
     */
    default d0 b(c.f.b.b.u0 mediaItem) {
        return e(mediaItem.uri);
    }
}
