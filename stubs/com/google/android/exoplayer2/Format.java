/* Stand-in (stubs/): ExoPlayer 2.12's Format (one track's properties). */
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    /**
     * Bitrate in bits per second, or -1 when not known.
     */
    public final int bitrate;
    /**
     * Video width and height in pixels, or -1 when not known.
     */
    public final int width;
    public final int height;
    /**
     * The track's language, or null.
     */
    public final String language;

    public Format(String sampleMimeType, int bitrate, int width, int height, String language) {
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public String toString() {
        // Shorter than ExoPlayer's Format string, which also lists id, label, codecs and frame
        // rate.
        return "Format(" + sampleMimeType + ", " + bitrate + ", " + width + "x" + height + ", " + language + ")";
    }
}
