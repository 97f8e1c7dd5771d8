/* Stand-in (stubs/): ExoPlayer 2.12's ExoMediaCrypto: the crypto type a DRM hands its decoders (a marker type, as in ExoPlayer). */
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
