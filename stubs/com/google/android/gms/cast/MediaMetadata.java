/* Stand-in (stubs/): the Cast SDK's MediaMetadata, the description sent with a LOAD; here only its media type. */
package com.google.android.gms.cast;

public class MediaMetadata {

    public static final int MEDIA_TYPE_GENERIC = 0;

    private final int mediaType;

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }
}
