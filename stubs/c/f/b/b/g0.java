/* Stand-in (stubs/): ExoPlayer 2.12's C (constants), under its obfuscated name c.f.b.b.g0. */
package c.f.b.b;

import java.util.UUID;

public final class g0 {
    /**
     * Widevine's DRM scheme UUID.
     */
    public static final UUID d = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * A time or duration that is not known (a live stream's duration).
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;

    private g0() {
    }

    /**
     * The track type of a sample MIME type: which kind of renderer plays it.
     */
    public static int trackTypeOf(String mimeType) {
        // Null or unrecognized MIME types give TRACK_TYPE_METADATA here, where ExoPlayer's
        // MimeTypes.getTrackType gives TRACK_TYPE_UNKNOWN.
        if (mimeType == null) {
            return TRACK_TYPE_METADATA;
        } else if (mimeType.startsWith("video/")) {
            return TRACK_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return TRACK_TYPE_AUDIO;
        } else if (mimeType.startsWith("text/") || mimeType.startsWith("application/cea-")) {
            return TRACK_TYPE_TEXT;
        }
        return TRACK_TYPE_METADATA;
    }
}
