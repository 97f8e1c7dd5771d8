/* Stand-in (stubs/): ExoPlayer 2.12's MediaCodecRenderer. The stand-in decodes nothing; callers name only its DecoderInitializationException. */
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    /**
     * DecoderInitializationException: a decoder for a format could not be set up.
     */
    public static class DecoderInitializationException extends Exception {
        /**
         * ExoPlayer's exception also carries mimeType, codecInfo and diagnosticInfo.
         */
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
