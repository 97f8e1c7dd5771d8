/* Stand-in (stubs/): ExoPlayer 2.12's HttpMediaDrmCallback. The stand-in's licence server refuses every request: nothing is sent. */
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.UUID;

public final class HttpMediaDrmCallback {
    private final String licenseUrl;

    public HttpMediaDrmCallback(String licenseUrl, DefaultHttpDataSourceFactory dataSourceFactory) {
        this.licenseUrl = licenseUrl;
    }

    /**
     * executeKeyRequest: always refused.
     */
    public byte[] executeKeyRequest(UUID uuid) throws Exception {
        throw new Exception("DRM licence request to " + licenseUrl + " refused");
    }
}
