/* Stand-in (stubs/): ExoPlayer 2.12's HttpMediaDrmCallback, under its obfuscated name c.f.b.b.z1.e0. The stand-in's licence server refuses every request: nothing is sent. */
package c.f.b.b.z1;

import com.google.android.exoplayer2.upstream.v;

import java.util.UUID;

public final class e0 {
    private final String licenseUrl;

    public e0(String licenseUrl, v dataSourceFactory) {
        this.licenseUrl = licenseUrl;
    }

    /**
     * executeKeyRequest: always refused.
     */
    public byte[] executeKeyRequest(UUID uuid) throws Exception {
        // Always throws, where HttpMediaDrmCallback posts the request over HTTP.
        throw new Exception("DRM licence request to " + licenseUrl + " refused");
    }
}
