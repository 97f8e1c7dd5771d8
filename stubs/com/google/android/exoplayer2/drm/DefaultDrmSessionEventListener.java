/* Stand-in (stubs/): ExoPlayer's DefaultDrmSessionEventListener: told, on its handler, of a DRM session manager's failures. */
package com.google.android.exoplayer2.drm;

public interface DefaultDrmSessionEventListener {
    default void onDrmSessionManagerError(Exception error) {
    }
}
