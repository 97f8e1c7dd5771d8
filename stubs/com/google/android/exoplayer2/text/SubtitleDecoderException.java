/* Stand-in (stubs/): ExoPlayer 2.12's SubtitleDecoderException. */
package com.google.android.exoplayer2.text;

public class SubtitleDecoderException extends Exception {
    public SubtitleDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
