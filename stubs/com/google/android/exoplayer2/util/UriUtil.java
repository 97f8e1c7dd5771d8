/* Stand-in (stubs/): ExoPlayer 2.12's UriUtil. */
package com.google.android.exoplayer2.util;

import android.net.Uri;

import java.net.URI;

public final class UriUtil {
    private UriUtil() {
    }

    /**
     * resolveToUri: referenceUri (absolute or relative) resolved against baseUri.
     */
    public static Uri resolveToUri(String baseUri, String referenceUri) {
        // Throws on spaces and other characters that java.net.URI rejects, which ExoPlayer's
        // string-based resolver accepts.
        return Uri.parse(URI.create(baseUri).resolve(referenceUri).toString());
    }
}
