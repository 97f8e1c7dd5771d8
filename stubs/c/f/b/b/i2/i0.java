/* Stand-in (stubs/): ExoPlayer 2.12's UriUtil, under its obfuscated name c.f.b.b.i2.i0. */
package c.f.b.b.i2;

import android.net.Uri;

import java.net.URI;

public final class i0 {
    private i0() {
    }

    /**
     * resolveToUri: referenceUri (absolute or relative) resolved against baseUri.
     */
    public static Uri d(String baseUri, String referenceUri) {
        return Uri.parse(URI.create(baseUri).resolve(referenceUri).toString());
    }
}
