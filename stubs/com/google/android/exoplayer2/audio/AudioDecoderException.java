/* Stand-in (stubs/): ExoPlayer 2.12's AudioDecoderException: an audio decoder failed. */
package com.google.android.exoplayer2.audio;

public class AudioDecoderException extends Exception {
    public AudioDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
