/* Stand-in (stubs/): ExoPlayer 2.12's Format (one track's properties). */
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    /**
     * Bitrate in bits per second, or -1 when not known.
     */
    public final int h;
    /**
     * Video width and height in pixels, or -1 when not known.
     */
    public final int q;
    public final int r;
    /**
     * The track's language, or null.
     */
    public final String c_4;

    public Format(String sampleMimeType, int bitrate, int width, int height, String language) {
        this.sampleMimeType = sampleMimeType;
        this.h = bitrate;
        this.q = width;
        this.r = height;
        this.c_4 = language;
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ", " + h + ", " + q + "x" + r + ", " + c_4 + ")";
    }
}
